// Stand-in for the Kingdee platform's MainEntityType: a bill or base-data entity with its entries,
// built by EntityMetadataCache from the store's rows and the host's declarations.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.host.Metadata;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(Metadata.entityName(getName()));
    }

    /** The table. */
    public String getAlias() {
        return Metadata.tableName(getName());
    }

    /** This entity first, then its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() instanceof EntityType) {
                all.put(p.getName(), (EntityType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType());
            }
        }
        return all;
    }

    /** The fields of this entity and of its entries, by name (a new map each call). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            type.getFields().forEach(all::putIfAbsent);
        }
        return all;
    }

    /** A property of this entity (an entry included) or of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
