// Part of the stand-in host (not a Kingdee class): the app log behind ILogService; each log is a row of
// bos_log_operation (bizappid, bizobjid, opname, opdescription, orgid, userid, opdate) and a host log line.
package kd.bos.host.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class AppLogService implements ILogService {

    @Override
    public void addLog(AppLogInfo logInfo) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("bos_log_operation"));
        row.set("bizappid", logInfo.getBizAppID());
        row.set("bizobjid", logInfo.getBizObjID());
        row.set("opname", logInfo.getOpName());
        row.set("opdescription", logInfo.getOpDescription());
        row.set("orgid", logInfo.getOrgID() == null ? RequestContext.get().getOrgId() : logInfo.getOrgID());
        row.set("userid", RequestContext.get().getCurrUserId());
        row.set("opdate", new Date());
        Store.save("bos_log_operation", row);
        HostLog.record("app log " + logInfo.getBizAppID() + "/" + logInfo.getBizObjID() + " " + logInfo.getOpName()
                + ": " + logInfo.getOpDescription());
    }
}
