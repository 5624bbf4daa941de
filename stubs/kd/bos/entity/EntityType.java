// Stand-in for the Kingdee platform's EntityType: an entity or an entry, with its primary key and fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PKFieldProp;

public class EntityType extends DynamicObjectType {

    private final PKFieldProp primaryKey = new PKFieldProp();
    private IntegerProp seq;

    public EntityType(String name) {
        super(name);
        primaryKey.setName("id");
        primaryKey.setParent(this);
    }

    /** An entry's rows carry their order in "seq". */
    public void markEntry() {
        seq = new IntegerProp();
        seq.setName("seq");
        seq.setParent(this);
    }

    /** The properties, the primary key "id" first (and "seq" for an entry). */
    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = super.getProperties();
        IDataEntityProperty id = props.get("id");
        if (id != primaryKey) {
            props.remove(id);
            props.add(0, primaryKey);
        }
        if (seq != null && props.get("seq") == null) {
            props.add(1, seq);
        }
        return props;
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** The fields (not the key, not the entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof FieldProp && p != seq) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
