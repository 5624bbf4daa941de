// Stand-in for the Kingdee platform's MulBasedataProp: several base-data references, kept as rows.
package kd.bos.entity.property;

public class MulBasedataProp extends EntryProp {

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

    public LongProp getRefIdProp() {
        LongProp p = new LongProp();
        p.setName("fbasedataid_id");
        return p;
    }
}
