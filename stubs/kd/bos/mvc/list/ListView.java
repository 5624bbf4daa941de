// Stand-in for the Kingdee platform's ListView: a list form showing the rows of one bill entity in its list control
// (billlistap); its operations run on the rows the user selected there; the list's filter-container, cell-format
// and hyperlink events go to its list plugins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {

    public static final String BILL_LIST = "billlistap";

    private final String billFormId;
    private final ControlFilters controlFilters = new ControlFilters();

    public ListView(FormShowParameter parameter, String billFormId) {
        super(parameter, new FormDataModel(parameter.getFormId()));
        this.billFormId = billFormId;
        putControl(new BillList(BILL_LIST));
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }

    @Override
    public String getEntityId() {
        return billFormId;
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow row : getBillList().getSelectedRows()) {
            DynamicObject obj = Store.byId(billFormId, row.getPrimaryKeyValue());
            if (obj != null) {
                rows.add(obj);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> out = new ArrayList<>();
        for (IFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                out.add((AbstractListPlugin) p);
            }
        }
        return out;
    }

    /** The host builds the filter container. */
    public FilterContainerInitArgs filterContainerInit(FilterContainerInitArgs args) {
        listPlugins().forEach(p -> p.filterContainerInit(args));
        return args;
    }

    /** The user searches with the filter container. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
    }

    /** The host formats a cell of a row; returns the event with the text shown. */
    public PackageDataEvent packageData(String column, DynamicObject row, Object value) {
        PackageDataEvent e = new PackageDataEvent(new AbstractColumnDesc(column), row, value);
        listPlugins().forEach(p -> p.packageData(e));
        return e;
    }

    /** The user clicks a hyperlink cell of a selected row. */
    public void billListHyperLinkClick(String fieldName, Object pk) {
        getBillList().select(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), fieldName, 0));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
    }
}
