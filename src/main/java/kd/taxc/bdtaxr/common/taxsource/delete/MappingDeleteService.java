package kd.taxc.bdtaxr.common.taxsource.delete;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;

/**
 * 映射来源数据的删除：删掉申报表正式（source）或临时（sourcetemp）来源类型的映射
 */
public class MappingDeleteService implements IDeleteService {

    @Override
    public void deleteSourceData(Long sbbid, List<DynamicObject> relations) {
        for (DynamicObject relation : relations) {
            delete(relation.getString("source"), sbbid);
        }
    }

    @Override
    public void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations) {
        deleteTemporarySourceData(sbbid, relations, null);
    }

    @Override
    public void deleteTemporarySourceData(Long sbbid, List<DynamicObject> relations, String excludeEntity) {
        for (DynamicObject relation : relations) {
            String temp = relation.getString("sourcetemp");
            if (!temp.equals(excludeEntity)) {
                delete(temp, sbbid);
            }
        }
    }

    private static void delete(String taxSourceType, Long sbbid) {
        DeleteServiceHelper.delete(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, new QFilter[]{
                new QFilter("sbbid", "=", sbbid), new QFilter("taxsourcetype", "=", taxSourceType)});
    }
}
