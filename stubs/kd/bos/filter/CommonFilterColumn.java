// Stand-in for the Kingdee platform's CommonFilterColumn: a field of a list's common filter (default value, required).
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {

    private String defaultValue;
    private boolean mustInput;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
