/*
 * Reads the value of a formula field for the bill being taxed. `fetchValue` resolves the field
 * path through metadata into a chain of properties. When the formula's entity is the bill's own
 * entity, the value is read directly from the bill and its current entry. Otherwise
 * `calEntryValue` locates the related header and entry from the bill's source data, and the value
 * is read from those. In both cases the base entity id and property of the last link in the chain
 * are attached to the result.
 */
package kd.taxc.bdtaxr.common.refactor.tax.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FieldsAndDataTypeVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FiledsPropertyVo;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

public class FetchValueUtils {
    private static Log logger = LogFactory.getLog(FetchValueUtils.class);

    /**
     * 数据提取取值
     */
    public static FieldsAndDataTypeVo fetchValue(BillTaxVo billTaxVo, String entityNumber, String filed) {
        List<FieldsAndDataTypeVo> list = new ArrayList<>();
        // 主表字段
        String[] filedsArr = new String[3];
        // `filedsArr` is handed to `queryProperty`, and its first slot is later passed on as the
        // main field; only the first property chain is used.
        List<LinkedList<FiledsPropertyVo>> filedsPropertyVos = MetadataUtil.queryProperty(entityNumber, filed, filedsArr,false);
        LinkedList<FiledsPropertyVo> filedsPropertyVo = filedsPropertyVos.get(0);
        // 待核算的entryNumber与 提取公式的entityNumber相同
        if (billTaxVo.getEntityNumber().equalsIgnoreCase(entityNumber)) {
            FilterGetValueUtils.filterFetchValue(filedsPropertyVo, billTaxVo.getDos(), billTaxVo.getTaxBillEntry(), entityNumber, filedsArr[0], list, billTaxVo,"");
            // Relies on `filterFetchValue` having added at least one element to `list`; an empty
            // list would make `get(0)` throw.
            FieldsAndDataTypeVo v = list.get(0);
            v.setBaseEntityId(filedsPropertyVo.get(filedsPropertyVo.size() - 1).getBaseEntityId());
            v.setDynamicProperty(filedsPropertyVo.get(filedsPropertyVo.size() - 1).getDynamicProperty());
            return v;
        } else {
            // 待核算的entity 主表 or 分录与 提取公式不同，处理分录
            // list[dynamicObject] 0 主表 1 分录 即所属的分录
            DynamicObject[] array = calEntryValue(billTaxVo, entityNumber, filedsPropertyVo);
            // The array from `calEntryValue` always has two slots, either of which may be null, so
            // `main` and `sub` can reach `filterFetchValue` as null.
            DynamicObject main = null;
            DynamicObject sub = null;
            if (array != null) {
                for (int i=0;i<array.length;i++) {
                    if (0 ==  i) {
                        main = array[i];
                    }else if (1 == i){
                        sub = array[i];
                    }
                }
            }
            FilterGetValueUtils.filterFetchValue(filedsPropertyVo, main, sub, entityNumber, filedsArr[0], list, billTaxVo,"");
            FieldsAndDataTypeVo v = list.get(0);
            v.setBaseEntityId(filedsPropertyVo.get(filedsPropertyVo.size() - 1).getBaseEntityId());
            v.setDynamicProperty(filedsPropertyVo.get(filedsPropertyVo.size() - 1).getDynamicProperty());
            return v;
        }
    }

    /**
     * 计算分录取值
     *
     * @return DynamicObject[]  0 主表 1 所属的分录
     */
    public static DynamicObject[] calEntryValue(BillTaxVo billTaxVo, String entityNumber, LinkedList<FiledsPropertyVo> filedsPropertyVo) {
        // Slot 0 holds the header object and slot 1 the matching entry; both stay null when there
        // is no source data for the entity.
        DynamicObject[] array = new DynamicObject[2];
        DynamicObjectCollection source = (DynamicObjectCollection) billTaxVo.getSourceData().get(entityNumber);
        if (null != source && source.size() > 0) {
            // The header is loaded from the first source record's id, which gives a value even
            // when no entry match is found later.
            array[0] = ObjectQueryUtils.queryDynamicObject(entityNumber, filedsPropertyVo.get(0).getFiled(), source.get(0).get("id"));
            // Entry matching happens only when the first property in the chain is an entry
            // property.
            if (filedsPropertyVo.get(0).getDynamicProperty() instanceof EntryProp) {
                // 待核算的entryNumber与 提取公式的entityNumber不同，提取公式的entityNumber 是提取公式的实体
                long id = 0L;
                // An explicit entry source key wins; without one, only the two listed bill types
                // have a fixed source-entry field, and any other bill leaves the id at 0.
                if(StringUtils.isEmpty(billTaxVo.getEntrySourceKey()))
                {
                    if("ap_finapbill".equals(billTaxVo.getEntityNumber()))
                    {
                         id = billTaxVo.getTaxBillEntry().getLong("e_sourcebillentryid");
                    }
                    else if("ar_finarbill".equals(billTaxVo.getEntityNumber()))
                    {
                        id = billTaxVo.getTaxBillEntry().getLong("e_srcentryid");
                    }
                }
                else {
                    id = billTaxVo.getTaxBillEntry().getLong(billTaxVo.getEntrySourceKey());
                }

                logger.info("tax-id:"+id);
                // Maps the bill entry's source id to the entry id in the formula entity through
                // the conversion links.
                long targetid = BotpUtils.findSourceEntryBills(billTaxVo.getBillKey(),billTaxVo.getBillEntryKey(), entityNumber, filedsPropertyVo.get(0).getFiled(), id);
                logger.info("tax-targetid:"+targetid);
                List<Long> ids = new ArrayList<>(source.size());
                 source.forEach(v->ids.add(v.getLong("id")));
                // Loads every source record with its entry collection, then scans for the target
                // entry id; if several entries match, the last one found overwrites both slots.
                DynamicObject[] maintemp = ObjectQueryUtils.queryDynamicObject(entityNumber, filedsPropertyVo.get(0).getFiled() + "." + filedsPropertyVo.get(1).getFiled(), ids);
                for (DynamicObject temp : maintemp) {
                    DynamicObjectCollection entry = temp.getDynamicObjectCollection(filedsPropertyVo.get(0).getFiled());
                    for (DynamicObject d : entry) {
                        if (d.getLong("id")==targetid) {
                            array[1] = d;
                            array[0]=temp;
                        }
                    }
                }
            }
            return  array;
        }

        return array;
    }
}
