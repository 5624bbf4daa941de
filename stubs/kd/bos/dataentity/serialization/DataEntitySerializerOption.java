// Stand-in for the Kingdee platform's DataEntitySerializerOption: what a data entity's serialization includes.
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {

    /**
     * Unlike the platform, these three flags cannot be read back here, so they change no output.
     */
    private boolean includeDataEntityState;
    private boolean includeComplexProperty;
    private boolean includeCollectionProperty;
    private boolean includeType;

    public void setIncludeDataEntityState(boolean includeDataEntityState) {
        this.includeDataEntityState = includeDataEntityState;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }

    public void setIncludeCollectionProperty(boolean includeCollectionProperty) {
        this.includeCollectionProperty = includeCollectionProperty;
    }

    public void setIncludeType(boolean includeType) {
        this.includeType = includeType;
    }

    public boolean isIncludeType() {
        return includeType;
    }
}
