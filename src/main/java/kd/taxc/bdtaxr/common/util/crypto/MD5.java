/*
 * Produces MD5 hex digests through commons-codec; both methods give the same output.
 */
package kd.taxc.bdtaxr.common.util.crypto;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 摘要（32 位小写十六进制）。
 */
public class MD5 {

    private MD5() {
    }

    public static String md5(String content) {
        // Null is digested as empty text, so md5(null) equals md5("").
        return DigestUtils.md5Hex(content == null ? "" : content);
    }

    /** 把任意文本（如页面 id）变成定长的摘要串。 */
    public static String md5crypt(String content) {
        // Same result as md5.
        return md5(content);
    }
}
