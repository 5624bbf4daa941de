// Stand-in for the Kingdee platform's DynamicCollectionProperty: a property holding a collection of rows.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** A collection has no column of its own. */
    @Override
    public String getAlias() {
        return "";
    }
}
