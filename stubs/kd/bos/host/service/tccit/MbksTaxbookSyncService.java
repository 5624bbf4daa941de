// Part of the stand-in host (not a Kingdee class): replacement for the tccit app's MbksTaxbookSyncService. Syncing
// an imported annual CIT declaration keeps one loss-carryforward book row per declaration in tccit_mbks_taxbook
// (sbbid, org, skssqq, skssqz).
package kd.bos.host.service.tccit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MbksTaxbookSyncService {

    private static final String BOOK = "tccit_mbks_taxbook";

    public void syncData(List<String> sbbIds) {
        for (String sbbId : sbbIds) {
            DynamicObject declare = Store.byId("tcvat_nsrxx", Long.parseLong(sbbId));
            if (declare == null) {
                continue;
            }
            List<DynamicObject> old = Store.find(BOOK, new QFilter("sbbid", "=", Long.parseLong(sbbId)));
            DynamicObject row = old.isEmpty() ? new DynamicObject(new DynamicObjectType(BOOK)) : old.get(0);
            row.set("sbbid", Long.parseLong(sbbId));
            row.set("org", declare.get("org"));
            row.set("skssqq", declare.get("skssqq"));
            row.set("skssqz", declare.get("skssqz"));
            Store.save(BOOK, row);
        }
    }
}
