// Part of the stand-in host (not a Kingdee class): replacement for the tpo app's DeclareMainService. A declaration
// main change event keeps one row per declaration in tpo_declare_event (sbbid, org, type, skssqq, skssqz,
// modelversion, operation, appid), the last operation winning.
package kd.bos.host.service.tpo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeclareMainService {

    private static final String EVENT = "tpo_declare_event";

    public void fireDeclareMainChangeEvent(List<Long> ids, List<DynamicObject> declareMains, String version, String operation,
                                           String appId, Map<String, Object> params) {
        for (int i = 0; i < ids.size(); i++) {
            DynamicObject main = declareMains == null || declareMains.size() <= i ? null : declareMains.get(i);
            List<DynamicObject> old = Store.find(EVENT, new QFilter("sbbid", "=", ids.get(i)));
            DynamicObject row = old.isEmpty() ? new DynamicObject(new DynamicObjectType(EVENT)) : old.get(0);
            row.set("sbbid", ids.get(i));
            if (main != null) {
                row.set("org", main.get("org"));
                row.set("type", main.get("type"));
                row.set("skssqq", main.get("skssqq"));
                row.set("skssqz", main.get("skssqz"));
            }
            row.set("modelversion", version);
            row.set("operation", operation);
            row.set("appid", appId);
            Store.save(EVENT, row);
        }
    }
}
