/*
 * Reports whether a data check passed, with an optional message, result data and code string. The
 * static factories set these fields together: success variants store "success" as the code, and
 * fail(msg) stores "fail". fail with an Object argument stores the object as data and leaves the
 * code null.
 */
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

public class ValidDataResultVo implements Serializable {
    private static final long serialVersionUID = -7971747279298311644L;

    /**
     * Code written by every success factory.
     */
    private static final String SUCCESS = "success";
    /**
     * Default code used by fail(String); callers can pass another through fail(String, String).
     */
    private static final String ERROR = "fail";

    /**
     * Defaults to true, so a plain new instance reads as successful with a null errorCode.
     */
    private boolean success = true;
    private Object data;
    private String message;
    private String errorCode;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Example: fail("bad row") gives success=false, message "bad row", errorCode "fail", data
     * null.
     */
    public static ValidDataResultVo fail(String msg) {
        return fail(msg, ERROR);
    }

    public static ValidDataResultVo success() {
        ValidDataResultVo result = new ValidDataResultVo();
        result.setSuccess(true);
        result.setErrorCode(SUCCESS);
        return result;
    }

    public static ValidDataResultVo success(String msg) {
        ValidDataResultVo result = new ValidDataResultVo();
        result.setSuccess(true);
        result.setErrorCode(SUCCESS);
        result.setMessage(msg);
        return result;
    }

    public static ValidDataResultVo success(String msg, Object data) {
        ValidDataResultVo result = new ValidDataResultVo();
        result.setSuccess(true);
        result.setErrorCode(SUCCESS);
        result.setMessage(msg);
        result.setData(data);
        return result;
    }

    /**
     * Also chosen for fail(msg, null), because String is the more specific overload, so errorCode
     * becomes null rather than data.
     */
    public static ValidDataResultVo fail(String msg, String errorCode) {
        ValidDataResultVo result = new ValidDataResultVo();
        result.setSuccess(false);
        result.setMessage(msg);
        result.setErrorCode(errorCode);
        return result;
    }

    /**
     * Picked only when the second argument's static type is not String, and errorCode is left null
     * here.
     */
    public static ValidDataResultVo fail(String msg, Object data) {
        ValidDataResultVo result = new ValidDataResultVo();
        result.setSuccess(false);
        result.setMessage(msg);
        result.setData(data);
        return result;
    }

}
