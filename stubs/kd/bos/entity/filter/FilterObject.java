// Stand-in for the Kingdee platform's FilterObject: the filter a FilterBuilder built, its rows and its description.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private final List<FilterRow> filterRows = new ArrayList<>();
    private QFilter qFilter;
    private String filter = "";

    public FilterObject() {
    }

    public FilterObject(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** The filter as the user reads it, e.g. "单据编号 等于 SO-001 并且 物料.编码 在……中 M1;M2". */
    public String getFilter() {
        return filter;
    }

    void setFilter(String filter) {
        this.filter = filter;
    }
}
