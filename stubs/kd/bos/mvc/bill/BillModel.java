// Stand-in for the Kingdee platform's BillModel: a bill's data model.
package kd.bos.mvc.bill;

import kd.bos.mvc.FormDataModel;

public class BillModel extends FormDataModel {

    public BillModel(String entity) {
        super(entity);
    }
}
