// Stand-in for the Kingdee platform's BeforeF7SelectEvent: an F7 list about to open, with its show parameter,
// the field it is for, the entry row, and a cancel flag.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final FormShowParameter formShowParameter;
    private IDataEntityProperty property;
    private int row = -1;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter) {
        super(source);
        this.formShowParameter = formShowParameter;
    }

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter showParameter, int row) {
        this(source, showParameter);
        this.property = property;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public List<QFilter> getCustomQFilters() {
        return ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
    }

    public void setCustomQFilters(List<QFilter> filters) {
        getCustomQFilters().clear();
        getCustomQFilters().addAll(filters);
    }

    public void addCustomQFilter(QFilter filter) {
        getCustomQFilters().add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
