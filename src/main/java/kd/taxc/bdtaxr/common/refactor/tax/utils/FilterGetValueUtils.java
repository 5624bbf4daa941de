/*
 * Reads field values from a bill by walking metadata property paths, for use as filter inputs.
 * fetchValue resolves each key to a path through MetadataUtil and passes it to filterFetchValue.
 * That method starts at the bill header and switches to the current tax entry row at an entry
 * step. It loads referenced base data when the next property it needs is absent, and appends one
 * prefixed name-value pair per key to the shared list.
 */
package kd.taxc.bdtaxr.common.refactor.tax.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FieldsAndDataTypeVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FiledsPropertyVo;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * 按属性路径从单据（主表、当前计税分录行、引用的基础资料）取值
 */
public class FilterGetValueUtils {

    /**
     * 待计税单据上各字段的值
     *
     * @param keys   属性路径，如 billno、entryentity.material.number
     * @param prefix 结果字段名前缀
     */
    public static List<FieldsAndDataTypeVo> fetchValue(BillTaxVo billTaxVo, String[] keys, String prefix) {
        List<FieldsAndDataTypeVo> list = new ArrayList<>(keys.length);
        for (String key : keys) {
            String[] filedsArr = new String[3];
            // Only the first path returned for each key is used. The array passed in is not read
            // afterwards.
            LinkedList<FiledsPropertyVo> path = MetadataUtil.queryProperty(billTaxVo.getEntityNumber(), key, filedsArr, false).get(0);
            filterFetchValue(path, billTaxVo.getDos(), billTaxVo.getTaxBillEntry(), billTaxVo.getEntityNumber(), key, list, billTaxVo, prefix);
        }
        return list;
    }

    /**
     * 沿属性路径取值：分录取所给分录行，基础资料未带出下级属性时按id读取；末级为基础资料时取其id
     *
     * @param main  单据（主表）
     * @param entry 分录行
     */
    public static void filterFetchValue(LinkedList<FiledsPropertyVo> path, DynamicObject main, DynamicObject entry, String entityNumber,
                                        String fieldKey, List<FieldsAndDataTypeVo> list, BillTaxVo billTaxVo, String prefix) {
        Object current = main;
        // The walk stops early once a step yields null or a non-object value, and that value
        // becomes the result.
        for (int i = 0; i < path.size() && current instanceof DynamicObject; i++) {
            FiledsPropertyVo step = path.get(i);
            // An entry step does not index into the bill's entry collection. It swaps in the
            // caller's current entry row, so a path like entryentity.material.number is read from
            // the row being taxed.
            if (step.getDynamicProperty() instanceof EntryProp) {
                current = entry;
                continue;
            }
            DynamicObject obj = (DynamicObject) current;
            // The id step reads the primary key instead of a property.
            Object value = "id".equals(step.getFiled()) ? obj.getPkValue() : obj.get(step.getFiled());
            // The full base data record is loaded only when a further step exists and the partly
            // loaded object lacks that step's property. If loading returns null, the partial
            // object is kept.
            if (value instanceof DynamicObject && step.getDynamicProperty() instanceof BasedataProp && i + 1 < path.size()
                    && !((DynamicObject) value).values().containsKey(path.get(i + 1).getFiled())) {
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(((DynamicObject) value).getPkValue(),
                        ((BasedataProp) step.getDynamicProperty()).getBaseEntityId());
                value = null == loaded ? value : loaded;
            }
            current = value;
        }
        // When the path ends on an object, such as a base data field, its primary key is recorded
        // instead of the object.
        if (current instanceof DynamicObject) {
            current = ((DynamicObject) current).getPkValue();
        }
        // Each call adds exactly one entry, even when the walk ended early on null, so the list
        // stays aligned with the keys. For example, prefix bill_ and key billno give the name
        // bill_billno.
        list.add(new FieldsAndDataTypeVo(prefix + fieldKey, current));
    }
}
