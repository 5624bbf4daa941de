// Stand-in for the Kingdee platform's OperationStatus: how a form is opened (new, edit, view), by value.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    public int getValue() {
        return ordinal();
    }

    public static OperationStatus forValue(int value) {
        return values()[value];
    }
}
