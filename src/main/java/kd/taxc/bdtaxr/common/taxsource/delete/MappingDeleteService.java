/*
 * Deletes the bdtaxr_source_mapping rows of one declaration that have the given source type.
 */
package kd.taxc.bdtaxr.common.taxsource.delete;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;

/**
 * 映射来源数据的删除：删掉申报表正式（source）或临时（sourcetemp）来源类型的映射
 */
public class MappingDeleteService implements IDeleteService {

    @Override
    public void delete(String taxSourceType, Long sbbid) {
        // Both filters apply together, so mappings of other types for the same sbbid are kept.
        DeleteServiceHelper.delete(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, new QFilter[]{
                new QFilter("sbbid", "=", sbbid), new QFilter("taxsourcetype", "=", taxSourceType)});
    }
}
