package kd.taxc.bdtaxr.common.taxsource.save;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;

/**
 * 映射来源数据的保存：把申报表一种来源类型的映射（bdtaxr_source_mapping）复制为另一种来源类型的映射
 */
public class MappingSaveService implements ISaveService {

    @Override
    public void copy(String fromType, String toType, Long sbbid) {
        DeleteServiceHelper.delete(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, new QFilter[]{
                new QFilter("sbbid", "=", sbbid), new QFilter("taxsourcetype", "=", toType)});
        DynamicObject[] mappings = BusinessDataServiceHelper.load(SourceRelationConstant.BDTAXR_SOURCE_MAPPING,
                "taxsourceid,taxtype", new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("taxsourcetype", "=", fromType)});
        for (DynamicObject mapping : mappings) {
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(fromType);
            source.set("id", mapping.getLong("taxsourceid"));
            SourceOperateHelper.saveMappingData(toType, mapping.getString("taxtype"), sbbid, Arrays.asList(source));
        }
    }
}
