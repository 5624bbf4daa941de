/*
 * Conversions over loosely typed values. Emptiness is decided by EmptyCheckUtils; toLong returns
 * null for empty input and getStringByType returns null for null, instead of throwing.
 */
package kd.taxc.bdtaxr.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 对象工具：判空、转Long、按类型转字符串（也用于 tctb.common.util.ObjectUtils 的调用方）
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        return EmptyCheckUtils.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return EmptyCheckUtils.isNotEmpty(obj);
    }

    public static Long toLong(Object obj) {
        if (isEmpty(obj)) {
            return null;
        }
        if (obj instanceof Number) {
            // Numbers are truncated, so 12.9 gives 12. Text is trimmed, so " 42 " gives 42, while
            // "12.5" throws NumberFormatException.
            return ((Number) obj).longValue();
        }
        return Long.valueOf(obj.toString().trim());
    }

    /**
     * 按值的类型转为字符串：数值不用科学计数法，日期为yyyy-MM-dd，基础资料取id
     */
    public static String getStringByType(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).toPlainString();
        }
        if (obj instanceof Date) {
            return DateUtils.format((Date) obj, "yyyy-MM-dd");
        }
        if (obj instanceof DynamicObject) {
            // The record's primary key as text; a record with no key gives "null".
            return String.valueOf(((DynamicObject) obj).getPkValue());
        }
        return obj.toString();
    }
}
