// Stand-in for the Kingdee platform's ShowFormHelper: the show parameter of an entity's list (F7) form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }

    /** As above; the F7 list's kind (1 list, 2 tree list) is not shown differently here. */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect, int f7Style) {
        return createShowListForm(entity, isMultiSelect);
    }

    /** As above; whether the list shows approved rows only is not applied here. */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(entity, isMultiSelect);
    }
}
