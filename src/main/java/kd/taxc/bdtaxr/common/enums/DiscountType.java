/*
 * Maps tax-relief nature codes to relief ratios, with a static lookup that turns a code string
 * into its ratio.
 */
package kd.taxc.bdtaxr.common.enums;

import java.math.BigDecimal;

/**
 * <p>
 * 减免性质枚举类，包括代码和比例
 *
 */
public enum DiscountType {

    /**
     * valueOf(double) goes through Double.toString, so 1.0 becomes a BigDecimal of scale 1;
     * compare rates with compareTo, because equals against BigDecimal.ONE is false.
     */
    QEMZ("1", BigDecimal.valueOf(1.0)),
    SRJJ_10("2", BigDecimal.valueOf(0.1)),
    SRJJ_50("3", BigDecimal.valueOf(0.5)),
    JBZS("4", BigDecimal.valueOf(0.5)),
    JJKC_75("16",BigDecimal.valueOf(0.75)),
    JJKC_100("11",BigDecimal.valueOf(1.0));


    private String code;               //减免性质代码

    private BigDecimal rate;            //减免比例

    DiscountType(String code, BigDecimal rate) {
        this.code = code;
        this.rate = rate;
    }

    public String getCode() {
        return code;
    }

    public BigDecimal getRate() {
        return rate;
    }

    /**
     * 从减免性质代码获取比例，未匹配时返回零
     */
    public static BigDecimal getRate(String code) {
        // Linear scan; the codes are distinct, so the first match is the only one, e.g. "16"
        // returns 0.75.
        for (DiscountType dt : DiscountType.values()) {
            if (dt.getCode().equals(code))
                return dt.getRate();
        }
        // Unknown or null codes give zero relief rather than an exception.
        return BigDecimal.ZERO;
    }
}
