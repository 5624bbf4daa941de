/*
 * Returns a new random java.util.UUID as its standard text form.
 */
package kd.taxc.bdtaxr.common.util;

/**
 * 随机唯一标识（文本）
 */
public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
