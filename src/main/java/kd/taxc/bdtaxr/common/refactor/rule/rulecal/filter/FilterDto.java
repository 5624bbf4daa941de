/*
 * Mutable holder for one filter row. It is filled through setters and read back through getters,
 * with no checks. No field has a default, so any field that is never set stays null.
 */
package kd.taxc.bdtaxr.common.refactor.rule.rulecal.filter;

import java.util.List;

/**
 * 取数规则的一行过滤条件（规则 conditionjson 中的一项）：数据源、字段、比较符、值、括号与逻辑（0 与，1 或）；
 * 比较符为 left join / inner join 时，值为关联到的数据源字段分录id
 */
public class FilterDto {

    /**
     * The data source is held both as an id and as a number. Each is set separately, so either one
     * can be null.
     */
    private Long dataSource;
    private String dataSourceNumber;
    private String fieldNumber;
    /**
     * The comparison operator. When it is left join or inner join, value holds the entry ids of
     * the joined data-source fields instead of compared values.
     */
    private String conditonNumber;
    /**
     * A list, so one row can carry several values.
     */
    private List<String> value;
    /**
     * Bracket texts are stored exactly as given, and this class does not interpret them.
     */
    private String leftBracket;
    private String rightBracket;
    private String logic;

    public Long getDataSource() {
        return dataSource;
    }

    public void setDataSource(Long dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public void setDataSourceNumber(String dataSourceNumber) {
        this.dataSourceNumber = dataSourceNumber;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getConditonNumber() {
        return conditonNumber;
    }

    public void setConditonNumber(String conditonNumber) {
        this.conditonNumber = conditonNumber;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
