// Stand-in for the Kingdee platform's ReportView: the view of a report form.
package kd.bos.mvc.report;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class ReportView extends FormView {

    public ReportView(FormShowParameter parameter) {
        super(parameter, new FormDataModel(parameter.getFormId()));
    }
}
