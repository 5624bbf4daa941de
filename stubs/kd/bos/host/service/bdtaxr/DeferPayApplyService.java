// Part of the stand-in host (not a Kingdee class): replacement for the bdtaxr app's DeferPayApplyService. A manual
// declare, pay or their cancel writes the declaration's declare and pay status (from tcvat_nsrxx) onto the
// deferred-pay application rows that name it (bdtaxr_deferpay_apply, entry entryentity with sbbid), now and again
// when the caller saves the declaration after the call.
package kd.bos.host.service.bdtaxr;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeferPayApplyService {

    private static final String APPLY = "bdtaxr_deferpay_apply";
    private static final String DECLARE = "tcvat_nsrxx";

    public void manualDeclare(List<Long> sbbIds) {
        sync(sbbIds);
    }

    public void cancelDeclare(List<Long> sbbIds) {
        sync(sbbIds);
    }

    public void manualPay(List<Long> sbbIds) {
        sync(sbbIds);
    }

    public void cancelPay(List<Long> sbbIds) {
        sync(sbbIds);
    }

    private static void sync(List<Long> sbbIds) {
        for (Long sbbId : sbbIds) {
            Store.onNextSave(DECLARE, sbbId, () -> copyStatus(sbbId));
            copyStatus(sbbId);
        }
    }

    private static void copyStatus(Long sbbId) {
        DynamicObject declare = Store.byId(DECLARE, sbbId);
        if (declare == null) {
            return;
        }
        for (DynamicObject apply : Store.find(APPLY, new QFilter("entryentity.sbbid", "=", sbbId))) {
            for (DynamicObject row : apply.getDynamicObjectCollection("entryentity")) {
                if (sbbId.equals(row.getLong("sbbid"))) {
                    row.set("declarestatus", declare.getString("declarestatus"));
                    row.set("paystatus", declare.getString("paystatus"));
                }
            }
            Store.save(APPLY, apply);
        }
    }
}
