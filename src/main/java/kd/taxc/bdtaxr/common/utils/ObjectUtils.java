package kd.taxc.bdtaxr.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 对象工具：判空、转Long、按类型转字符串（也用于 tctb.common.util.ObjectUtils 的调用方）
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(obj) == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static Long toLong(Object obj) {
        if (isEmpty(obj)) {
            return null;
        }
        if (obj instanceof Number) {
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
            return String.valueOf(((DynamicObject) obj).getPkValue());
        }
        return obj.toString();
    }
}
