// Stand-in for the Kingdee platform's IListView: a list form, showing the rows of a bill entity.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();
}
