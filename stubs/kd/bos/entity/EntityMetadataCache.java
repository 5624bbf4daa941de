// Stand-in for the Kingdee platform's EntityMetadataCache: an entity's type, built from its rows in the store
// and what the host declares for it (kd.bos.host.Metadata); an entity with neither has no properties yet.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.host.Store;

public class EntityMetadataCache {

    private static final java.util.Map<String, Long> TABLES = new java.util.concurrent.ConcurrentHashMap<>();

    /** The table of an entity (key = its number) or of one of its entries (key = the entry), with a fixed id. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String number, String key) {
        Long id = TABLES.computeIfAbsent(number + "#" + key, k -> (long) (TABLES.size() + 1));
        return new kd.bos.entity.botp.runtime.TableDefine(id, number, key);
    }

    public static MainEntityType getDataEntityType(String number) {
        return getDataEntityType(number, Store.tables().get(number));
    }

    /** The type of an entity from the given rows (a form's data, say) and what the host declares. */
    public static MainEntityType getDataEntityType(String number, List<DynamicObject> rows) {
        MainEntityType type = new MainEntityType(number);
        if (rows != null) {
            rows.forEach(type::attach);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityType entry = new EntityType(p.getName());
                entry.setParent(type);
                entry.markEntry();
                if (rows != null) {
                    rows.forEach(r -> {
                        Object v = r.get(p.getName());
                        if (v instanceof List) {
                            ((List<?>) v).forEach(e -> entry.attach((DynamicObject) e));
                        }
                    });
                }
                ((DynamicCollectionProperty) p).setItemType(entry);
            }
        }
        return type;
    }
}
