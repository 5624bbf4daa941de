/*
 * Copies a declaration's bdtaxr_source_mapping rows from one source type to another. Rows of the
 * target type are deleted and rows of the source type are loaded. Their taxsourceid values are
 * then grouped by taxtype, and each group is saved under the target type.
 */
package kd.taxc.bdtaxr.common.taxsource.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        // The target rows are deleted first, so fromType and toType must differ; equal types would
        // delete the rows before they are loaded.
        DeleteServiceHelper.delete(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, new QFilter[]{
                new QFilter("sbbid", "=", sbbid), new QFilter("taxsourcetype", "=", toType)});
        DynamicObject[] mappings = BusinessDataServiceHelper.load(SourceRelationConstant.BDTAXR_SOURCE_MAPPING,
                "taxsourceid,taxtype", new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("taxsourcetype", "=", fromType)});
        // 按税种把来源单据id收成映射行，每个税种保存一次
        Map<String, List<DynamicObject>> sources = new HashMap<>(4);
        for (DynamicObject mapping : mappings) {
            DynamicObject source = BusinessDataServiceHelper.newDynamicObject(SourceRelationConstant.BDTAXR_SOURCE_MAPPING);
            // Each new object is given only the source id; for example, three rows with taxtypes
            // A, A and B lead to two saveMappingData calls, one with two objects and one with one.
            source.set("id", mapping.getLong("taxsourceid"));
            sources.computeIfAbsent(mapping.getString("taxtype"), k -> new ArrayList<>()).add(source);
        }
        sources.forEach((taxtype, list) -> SourceOperateHelper.saveMappingData(toType, taxtype, sbbid, list));
    }
}
