/*
 * Amount arithmetic on loosely typed values: every method first turns its inputs into a BigDecimal
 * through toBigDecimal, then adds, divides, rescales or formats with half-up rounding.
 */
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 金额计算与格式化。空值与空白字符串按 0 处理。
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other values go through toString with spaces trimmed and thousands commas removed, so "
        // 1,234.50 " gives 1234.50; text that is not a number throws NumberFormatException.
        String str = value.toString().trim().replace(",", "");
        return str.isEmpty() ? BigDecimal.ZERO : new BigDecimal(str);
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal divideObject(Object a, Object b, int scale) {
        // 10 divided by 3 at scale 2 gives 3.33; a null, blank or zero divisor becomes zero and
        // throws ArithmeticException.
        return toBigDecimal(a).divide(toBigDecimal(b), scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal setScale(BigDecimal value, int scale) {
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /** 按 DecimalFormat 模式格式化，如 "0.00#"、"#,##0.00"。 */
    public static String format(Object value, String pattern) {
        DecimalFormat df = new DecimalFormat(pattern);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(toBigDecimal(value));
    }
}
