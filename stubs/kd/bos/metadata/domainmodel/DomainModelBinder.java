// Stand-in for the Kingdee platform's DomainModelBinder: binds a serializer to a domain model.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {

    private final DomainModelType type;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType type) {
        this.type = type;
    }

    public DomainModelType getType() {
        return type;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }

    public boolean isWriteInheritFlag() {
        return writeInheritFlag;
    }
}
