// Part of the stand-in host (not a Kingdee class): replacement for the tctb app's EleAutoUpdate service. A request to
// refresh the tax elements of an org's period (after a declaration or draft changes) is recorded as a
// tctb_ele_update row (org, startdate, enddate, tabletype), which the tctb app's job would process.
package kd.bos.host.service.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class EleAutoUpdate {

    public void executorElement(String orgId, String skssqq, String startdate, String enddate, String tableType) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("tctb_ele_update"));
        row.set("org", Long.valueOf(orgId));
        row.set("startdate", DateUtils.stringToDate(startdate));
        row.set("enddate", DateUtils.stringToDate(enddate));
        row.set("tabletype", tableType);
        Store.save("tctb_ele_update", row);
        HostLog.record("element refresh " + orgId + " " + startdate + "~" + enddate + " " + tableType);
    }
}
