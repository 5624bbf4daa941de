/*
 * Two constants with their stored text codes: 1 for YES and 0 for NO.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 是否枚举（存储值 "1" / "0"）
 */
public enum BooleanEnum {
    YES("1"),
    NO("0");

    private String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
