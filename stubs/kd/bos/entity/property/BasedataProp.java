// Stand-in for the Kingdee platform's BasedataProp: a reference to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BasedataProp extends FieldProp {

    private String baseEntityId;
    private String displayProp = "name";

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** The id a reference is kept by. */
    public LongProp getRefIdProp() {
        LongProp p = new LongProp();
        p.setName(getName() + "_id");
        return p;
    }

    /** The text shown for a reference: its display property, read from the object or from the store by id. */
    public String getDisplayValue(Object value) {
        DynamicObject obj = value instanceof DynamicObject ? (DynamicObject) value
                : value == null || baseEntityId == null ? null : Store.byId(baseEntityId, value);
        return obj == null ? null : obj.getString(displayProp);
    }
}
