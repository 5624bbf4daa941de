/*
 * Holds one shared separator string; the private constructor keeps the class from being
 * instantiated.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 通用常量
 */
public class CommonConstant {

    /** 逗号分隔符 */
    public static final String COMMA = ",";

    private CommonConstant() {
    }
}
