/*
 * Generic call result with a numeric code, a message and data. ok sets code 200 with no message,
 * and fail sets code 500 with the given message; data is attached afterwards through setData.
 */
package kd.taxc.bdtaxr.common.declare.model.result;

import java.io.Serializable;

/**
 * 服务调用结果：状态码（200 成功）、提示信息、数据
 */
public class BaseResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Integer constants: compare codes with equals, because 200 and 500 fall outside the boxed
     * Integer cache of -128 to 127, so == on separately boxed values can be false.
     */
    public static final Integer OK = 200;

    public static final Integer FAIL = 500;

    private Integer code;
    private String message;
    private T data;

    public static <T> BaseResult<T> ok() {
        BaseResult<T> result = new BaseResult<>();
        result.code = OK;
        return result;
    }

    /**
     * The message is kept as given, including null.
     */
    public static <T> BaseResult<T> fail(String message) {
        BaseResult<T> result = new BaseResult<>();
        result.code = FAIL;
        result.message = message;
        return result;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
