/*
 * Plain-text form of a BigDecimal with no exponent and no trailing zeros: 1.500 gives "1.5", 1E+3
 * gives "1000".
 */
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;

/**
 * 数值格式化
 */
public class DataFormatUtils {

    private DataFormatUtils() {
    }

    /**
     * 小数转文本：不用科学计数法，去掉末尾多余的0
     */
    public static String decimalFormat(BigDecimal value) {
        if (value == null) {
            return null;
        }
        // Any zero, such as 0.00, gives "0".
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
