// Stand-in for the Kingdee platform's FilterField: the field of a filter row (name, caption, field type).
package kd.bos.entity.filter;

public class FilterField {

    private final String fieldName;
    private final String caption;
    private int fieldType;

    public FilterField(String fieldName, String caption, int fieldType) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
