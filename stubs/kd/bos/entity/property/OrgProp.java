// Stand-in for the Kingdee platform's OrgProp: a reference to an organisation, with its controlling function.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private String orgFunc;

    public OrgProp() {
        setBaseEntityId("bos_org");
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
