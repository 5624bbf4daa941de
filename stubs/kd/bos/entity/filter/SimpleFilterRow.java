// Stand-in for the Kingdee platform's SimpleFilterRow: a row of a filter condition (brackets, field, compare type
// code, values, logic "0" and / "1" or), written as JSON with the platform's property names.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public class SimpleFilterRow {

    private String leftBracket = "";
    private String compareType;
    private String fieldName;
    private String rightBracket = "";
    private String logic = "0";
    private List<FilterValue> value = new ArrayList<>();

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic, List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = new ArrayList<>(value);
    }

    @JSONField(name = "LeftBracket", ordinal = 1)
    public String getLeftBracket() {
        return leftBracket;
    }

    @JSONField(name = "LeftBracket")
    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    @JSONField(name = "FieldName", ordinal = 2)
    public String getFieldName() {
        return fieldName;
    }

    @JSONField(name = "FieldName")
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @JSONField(name = "CompareType", ordinal = 3)
    public String getCompareType() {
        return compareType;
    }

    @JSONField(name = "CompareType")
    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    @JSONField(name = "Value", ordinal = 4)
    public List<FilterValue> getValue() {
        return value;
    }

    @JSONField(name = "Value")
    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    @JSONField(name = "RightBracket", ordinal = 5)
    public String getRightBracket() {
        return rightBracket;
    }

    @JSONField(name = "RightBracket")
    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    @JSONField(name = "Logic", ordinal = 6)
    public String getLogic() {
        return logic;
    }

    @JSONField(name = "Logic")
    public void setLogic(String logic) {
        this.logic = logic;
    }
}
