/*
 * Serializable call result whose defaults mean success: success is true and code is the text
 * "200", so both constructors produce a successful result. fail switches success off and sets the
 * given code and message. The code is a String, unlike BaseResult's Integer.
 */
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

/**
 * 税务云服务调用结果：是否成功、编码、提示信息与数据
 */
public class TaxResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String code = "200";
    private String message;
    private T data;

    public TaxResult() {
    }

    /**
     * Keeps the default success flag and code "200" and only attaches data.
     */
    public TaxResult(T data) {
        this.data = data;
    }

    public static <T> TaxResult<T> fail(String code, String message) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(false);
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
