// Stand-in for the Kingdee platform's OperationResult: whether an operation succeeded, its message and the rows done.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The bill numbers of all the rows the operation tried, by id. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    /** An error of the operation (a validator's or a plugin's); the operation is then not wholly successful. */
    public void addErrorInfo(ValidationErrorInfo info) {
        allErrorInfo.add(info);
        success = false;
        message = message == null ? info.getMessage() : message + "\n" + info.getMessage();
    }

    /** The errors and validation messages (the stand-in keeps one list). */
    public List<ValidationErrorInfo> getAllErrorOrValidateInfo() {
        return getAllErrorInfo();
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    @Override
    public String toString() {
        return (success ? "success" : "fail") + (message == null ? "" : " " + message) + " " + successPkIds;
    }
}
