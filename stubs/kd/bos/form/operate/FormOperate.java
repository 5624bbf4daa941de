// Stand-in for the Kingdee platform's FormOperate: a form's operation (its key), the source of the operation events.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate {

    private final String operateKey;
    private final IFormView view;
    private final kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    public FormOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public kd.bos.dataentity.OperateOption getOption() {
        return option;
    }
}
