// Stand-in for the Kingdee platform's Delete: a form operation of the delete type.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {

    public Delete(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
