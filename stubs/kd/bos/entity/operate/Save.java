// Stand-in for the Kingdee platform's Save operation: saves the form's data.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {

    public Save(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
