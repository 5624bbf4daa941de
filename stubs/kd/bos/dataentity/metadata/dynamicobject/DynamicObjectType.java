// Stand-in for the Kingdee platform's DynamicObjectType: an entity type whose properties come from the data it carries
// and from what the host declares for it (kd.bos.host.Metadata).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Metadata;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final DataEntityPropertyCollection properties = new DynamicPropertyCollection();
    private final Map<String, DynamicProperty> declared = new HashMap<>();
    private IDataEntityType parent;
    private final java.util.List<DynamicObject> instances = new java.util.ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEmpty() {
        return name == null || name.isEmpty();
    }

    /** Called by each object of this type; its values make the properties. */
    public void attach(DynamicObject obj) {
        // Only the first 64 objects are kept, so a property set only on later objects is never
        // registered.
        if (instances.size() < 64) {
            instances.add(obj);
        }
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /**
     * Rebuilt from the attached objects and declared fields on every call, so the list can grow
     * between calls; the platform's properties are fixed by metadata.
     */
    @Override
    public DataEntityPropertyCollection getProperties() {
        for (DynamicObject obj : instances) {
            obj.values().forEach(this::register);
        }
        applyDeclared();
        return properties;
    }

    /** Declared fields take the place of the ones guessed from values. */
    private void applyDeclared() {
        if (isEmpty()) {
            return;
        }
        Map<String, JSONObject> fields = parent == null ? Metadata.fields(name, null) : Metadata.fields(parent.getName(), name);
        for (Map.Entry<String, JSONObject> e : fields.entrySet()) {
            DynamicProperty p = declared.computeIfAbsent(e.getKey(), k -> {
                DynamicProperty made = Metadata.property(k, e.getValue());
                made.setParent(this);
                return made;
            });
            IDataEntityProperty old = properties.get(e.getKey());
            if (old != p) {
                int at = old == null ? properties.size() : properties.indexOf(old);
                properties.remove(old);
                properties.add(at, p);
            }
        }
    }

    public DynamicProperty getProperty(String propName) {
        return (DynamicProperty) getProperties().get(propName);
    }

    /** The property kind follows the value. */
    public void register(String propName, Object value) {
        // The kind is guessed from the value's Java class, unlike the platform, where it comes
        // from the form metadata; a null value gives a text property.
        IDataEntityProperty old = properties.get(propName);
        if (old != null && (value == null || !(old instanceof TextProp) || value instanceof String || declared.get(propName) == old)) {
            return;
        }
        DynamicProperty p;
        if (value instanceof DynamicObject) {
            p = new BasedataProp();
            ((BasedataProp) p).setBaseEntityId(((DynamicObject) value).getDynamicObjectType().getName());
        } else if (value instanceof DynamicObjectCollection) {
            p = new EntryProp();
            ((EntryProp) p).setItemType(((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (value instanceof BigDecimal) {
            p = new DecimalProp();
        } else if (value instanceof Date) {
            p = new DateTimeProp();
        } else if (value instanceof Boolean) {
            p = new BooleanProp();
        } else if (value instanceof Number) {
            p = new LongProp();
        } else {
            p = new TextProp();
        }
        p.setName(propName);
        p.setParent(this);
        p.setPropertyType(value == null ? String.class : value.getClass());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(p);
    }
}
