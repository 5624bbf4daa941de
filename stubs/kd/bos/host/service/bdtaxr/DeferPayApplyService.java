// Part of the stand-in host (not a Kingdee class): replacement for the bdtaxr app's DeferPayApplyService. A manual
// declare, pay or their cancel writes the declaration's new declare and pay status (from tcvat_nsrxx) onto the
// deferred-pay application rows that name it (bdtaxr_deferpay_apply, entry entryentity with sbbid).
package kd.bos.host.service.bdtaxr;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeferPayApplyService {

    private static final String APPLY = "bdtaxr_deferpay_apply";

    public void manualDeclare(List<Long> sbbIds) {
        sync(sbbIds, "declared", null);
    }

    public void cancelDeclare(List<Long> sbbIds) {
        sync(sbbIds, "editing", "unpaid");
    }

    public void manualPay(List<Long> sbbIds) {
        sync(sbbIds, null, "paid");
    }

    public void cancelPay(List<Long> sbbIds) {
        sync(sbbIds, null, "unpaid");
    }

    private static void sync(List<Long> sbbIds, String declareStatus, String payStatus) {
        for (DynamicObject apply : Store.find(APPLY, new QFilter("entryentity.sbbid", "in", sbbIds))) {
            for (DynamicObject row : apply.getDynamicObjectCollection("entryentity")) {
                if (!sbbIds.contains(row.getLong("sbbid"))) {
                    continue;
                }
                if (declareStatus != null) {
                    row.set("declarestatus", declareStatus);
                }
                if (payStatus != null) {
                    row.set("paystatus", payStatus);
                }
            }
            Store.save(APPLY, apply);
        }
    }
}
