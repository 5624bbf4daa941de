// Stand-in for the Kingdee platform's OperateOption: the options an operation runs with.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
