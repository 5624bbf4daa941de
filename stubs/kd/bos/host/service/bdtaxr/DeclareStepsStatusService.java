// Part of the stand-in host (not a Kingdee class): replacement for the bdtaxr app's DeclareStepsStatusService. The
// step a declaration wizard stands at for an org, type and period is kept in bdtaxr_declare_steps (org, templatetype,
// skssqq, skssqz, status); refreshing a declaration sets it to the page in focus (customParams.focuspage).
package kd.bos.host.service.bdtaxr;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeclareStepsStatusService {

    private static final String STEPS = "bdtaxr_declare_steps";

    public boolean updateStatus(Map<String, Object> customParams, String orgId, String skssqq, String skssqz) {
        Object focusPage = customParams.get("focuspage");
        if (focusPage == null) {
            return false;
        }
        List<DynamicObject> rows = Store.find(STEPS, new QFilter("org", "=", orgId), new QFilter("templatetype", "=", customParams.get("templatetype")),
                new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz));
        DynamicObject row = rows.isEmpty() ? new DynamicObject(new DynamicObjectType(STEPS)) : rows.get(0);
        row.set("org", orgId);
        row.set("templatetype", customParams.get("templatetype"));
        row.set("skssqq", skssqq);
        row.set("skssqz", skssqz);
        row.set("status", focusPage.toString());
        Store.save(STEPS, row);
        return true;
    }
}
