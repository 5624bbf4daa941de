// Stand-in for the Kingdee platform's FilterRow: a filter row bound to its field.
package kd.bos.entity.filter;

public class FilterRow {

    private final SimpleFilterRow row;
    private final FilterField filterField;

    public FilterRow(SimpleFilterRow row, FilterField filterField) {
        this.row = row;
        this.filterField = filterField;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public SimpleFilterRow getRow() {
        return row;
    }
}
