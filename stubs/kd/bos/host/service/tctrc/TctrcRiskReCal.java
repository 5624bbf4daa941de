// Part of the stand-in host (not a Kingdee class): replacement for the tax risk app's (tctrc) TctrcRiskReCal. A
// recalculation of risk results puts the listed tctrc_handle_list rows back to pending (status 0) with the time asked.
package kd.bos.host.service.tctrc;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;

public class TctrcRiskReCal {

    public void riskReCal(List<Long> resultIds, IFormView view) {
        for (Long id : resultIds) {
            DynamicObject row = Store.byId("tctrc_handle_list", id);
            if (row != null) {
                row.set("status", "0");
                row.set("recaltime", new Date());
                Store.save("tctrc_handle_list", row);
            }
        }
    }
}
