// Stand-in for the Kingdee platform's DomainModelType: a metadata domain model (by name).
package kd.bos.metadata.domainmodel;

public class DomainModelType {

    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean loadAll) {
        return new DomainModelType(name);
    }

    public String getName() {
        return name;
    }
}
