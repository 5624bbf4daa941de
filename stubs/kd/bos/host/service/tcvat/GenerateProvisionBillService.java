// Part of the stand-in host (not a Kingdee class): replacement for the tcvat app's GenerateProvisionBillService:
// an audited VAT draft (tcvat_nsrxx) gives a provision bill (tcvat_provision_bill) in the store.
package kd.bos.host.service.tcvat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GenerateProvisionBillService {

    /** true: draft id to the new bill's number; false: draft id to why no bill was made. */
    public Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> idList) {
        Map<Boolean, Map<Long, String>> result = new HashMap<>();
        result.put(Boolean.TRUE, new LinkedHashMap<>());
        result.put(Boolean.FALSE, new LinkedHashMap<>());
        for (Long id : idList) {
            DynamicObject draft = Store.byId("tcvat_nsrxx", id);
            if (draft == null) {
                result.get(Boolean.FALSE).put(id, "draft not found");
            } else if (!"C".equals(draft.getString("billstatus"))) {
                result.get(Boolean.FALSE).put(id, "draft not audited");
            } else {
                DynamicObject bill = new DynamicObject(new DynamicObjectType("tcvat_provision_bill"));
                bill.set("billno", "JT-" + draft.getString("billno"));
                bill.set("draftid", id);
                bill.set("org", draft.get("org"));
                bill.set("skssqq", draft.get("skssqq"));
                bill.set("skssqz", draft.get("skssqz"));
                bill.set("amount", draft.getBigDecimal("bqybtse"));
                SaveServiceHelper.save(new DynamicObject[]{bill});
                result.get(Boolean.TRUE).put(id, bill.getString("billno"));
            }
        }
        return result;
    }
}
