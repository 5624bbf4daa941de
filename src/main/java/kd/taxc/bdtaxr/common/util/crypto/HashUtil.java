/*
 * Computes a 64-bit FNV-1a hash of a string's UTF-8 bytes by XOR-ing in each byte and then
 * multiplying by the prime, letting the long overflow.
 */
package kd.taxc.bdtaxr.common.util.crypto;

import java.nio.charset.StandardCharsets;

/**
 * 字符串哈希（64 位 FNV-1a），结果可能为负数。
 */
public class HashUtil {

    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private HashUtil() {
    }

    public static long strHash(String str) {
        long hash = FNV_OFFSET;
        // Null is hashed as empty text, so null and "" both return FNV_OFFSET.
        for (byte b : (str == null ? "" : str).getBytes(StandardCharsets.UTF_8)) {
            // The byte is masked to 0..255 so negative bytes do not sign-extend.
            hash ^= (b & 0xff);
            // The multiplication wraps on overflow, which is why the result can be negative.
            hash *= FNV_PRIME;
        }
        return hash;
    }
}
