// Stand-in for the Kingdee platform's ListView: a list form showing the rows of one bill entity.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    private final String billFormId;

    public ListView(FormShowParameter parameter, String billFormId) {
        super(parameter, new FormDataModel(parameter.getFormId()));
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
