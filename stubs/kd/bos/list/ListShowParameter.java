// Stand-in for the Kingdee platform's ListShowParameter: what a list (or an F7 list) is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean multiSelect;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final List<String> custPlugins = new ArrayList<>();
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    private long useOrgId;

    /** The org whose base data the list offers. */
    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    private final kd.bos.tree.TreeFilterParameter treeFilterParameter = new kd.bos.tree.TreeFilterParameter();

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public kd.bos.tree.TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    /** Adds a plugin (class name) to the list opened. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public List<String> getCustPlugins() {
        return custPlugins;
    }

    /** The bills the list shows (a linked query). */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }

    @Override
    public String toString() {
        return super.toString() + (billFormId == null ? "" : " bill " + billFormId)
                + (linkQueryPkIdCollection == null ? "" : " ids " + linkQueryPkIdCollection)
                + (listFilterParameter.all().isEmpty() ? "" : " filter " + listFilterParameter);
    }
}
