// Stand-in for the Kingdee platform's OperateOption: the options an operation runs with.
package kd.bos.dataentity;

public class OperateOption {

    private final java.util.Map<String, String> variables = new java.util.HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
