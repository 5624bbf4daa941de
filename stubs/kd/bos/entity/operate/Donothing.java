// Stand-in for the Kingdee platform's Donothing: a form operation of the "do nothing" type (the plugins do the work).
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {

    public Donothing(String operateKey, IFormView view) {
        super(operateKey, view);
    }

    /** The entity of the form the operation runs on. */
    public String getEntityId() {
        return getView().getEntityId();
    }
}
