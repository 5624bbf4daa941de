// Stand-in for the Kingdee platform's WorkflowServiceHelper: the running processes of bills, kept by the host as
// wf_processinstance rows (businesskey, entitynumber, procdefid, currentnode).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.HostLog;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.BizProcessStatus;

public class WorkflowServiceHelper {

    public static final String INSTANCE = "wf_processinstance";

    /** Business key to its running processes; keys without one are left out. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        for (String key : businessKeys) {
            List<BizProcessStatus> list = new ArrayList<>();
            for (DynamicObject row : Store.find(INSTANCE, new QFilter("businesskey", "=", key))) {
                list.add(new BizProcessStatus(row.getLong("id"), row.getString("currentnode")));
            }
            if (!list.isEmpty()) {
                result.put(key, list);
            }
        }
        return result;
    }

    /** Opens the flowchart of the bill's running process on the page; a bill in no process fails. */
    public static void viewFlowchart(String pageId, Object businessKey, kd.bos.form.OpenStyle openStyle) {
        List<DynamicObject> found = Store.find(INSTANCE, new QFilter("businesskey", "=", String.valueOf(businessKey)));
        if (found.isEmpty()) {
            throw new kd.bos.exception.KDBizException("no process for " + businessKey);
        }
        kd.bos.form.FormShowParameter flow = new kd.bos.form.FormShowParameter();
        flow.setFormId("wf_flowchart");
        flow.setOpenStyle(openStyle);
        flow.setCustomParam("processinstanceid", found.get(0).getLong("id"));
        kd.bos.mvc.form.FormView.find(pageId).showForm(flow);
    }

    public static void abandonByBusienssKey(String businessKey) {
        if (Store.delete(INSTANCE, new QFilter("businesskey", "=", businessKey)) > 0) {
            HostLog.record("workflow abandoned " + businessKey);
        }
    }
}
