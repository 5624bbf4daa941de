// Stand-in for the Kingdee platform's BillList: the list control of a list form; keeps the cell styles set on it,
// its filter and order, the rows the user selected, and counts its refreshes.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private int refreshCount;

    public BillList() {
    }

    public BillList(String key) {
        this.key = key;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public void setOrderBy(String orderBy) {
        filterParameter.setOrderBy(orderBy);
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public ListFilterParameter getQueryFilterParameter() {
        return filterParameter;
    }

    /** The user selects rows by primary key. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk, null, null));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
