// Part of the stand-in host (not a Kingdee class): replacement for the tax risk app's (tctrc) TctrcRiskReCal. A
// recalculation of risk results puts the listed tctrc_handle_list rows back to pending (status 0) with the time asked;
// a real-time calculation after a declaration is saved does so for the rows of its org (runorg) and period.
package kd.bos.host.service.tctrc;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TctrcRiskReCal {

    public void riskReCal(List<Long> resultIds, IFormView view) {
        for (Long id : resultIds) {
            DynamicObject row = Store.byId("tctrc_handle_list", id);
            if (row != null) {
                toPending(row);
            }
        }
    }

    public void riskCalRealTime(String orgId, String templateType, String skssqq, String skssqz, Map<String, String> updateMap) {
        for (DynamicObject row : Store.find("tctrc_handle_list", new QFilter("runorg.id", "=", Long.parseLong(orgId)),
                new QFilter("startdate", ">=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(skssqq))),
                new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(skssqz))))) {
            toPending(row);
        }
    }

    private static void toPending(DynamicObject row) {
        row.set("status", "0");
        row.set("recaltime", new Date());
        Store.save("tctrc_handle_list", row);
    }
}
