/*
 * Holds primary keys of collection items and the field lists checked for zero declarations. The
 * keys are large boxed Longs, so compare them with equals, not ==. The two zero-field lists are
 * unmodifiable and emptyFields is the shared immutable empty list, so any add or remove on them
 * throws UnsupportedOperationException. The fee-income list repeats the general list's six fields
 * after two of its own.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 征收品目（bd_taxcategory 下的品目）主键与零申报校验字段
 */
public class ZspmConstant {

    /** 工会经费 */
    public static final Long ID_GHJH_ZPSM = 1457212597437747210L;
    /** 工会筹备金 */
    public static final Long ID_GHCBJ_ZPSM = 1549371200977776650L;
    /** 地方水利建设基金 */
    public static final Long ID_DFSLJSJJ_ZPSM = 1457213022396239880L;
    /** 堤围防护费 */
    public static final Long ID_DWFHF_ZPSM = 1494907685638999050L;
    /** 城镇垃圾处理费 */
    public static final Long ID_CZLJCLF_ZPSM = 1494908195674754050L;
    /** 文化事业建设费 */
    public static final Long ID_WHSYJSF_ZPSM = 1457213499691257860L;
    /** 水土保持补偿费收入 */
    public static final Long ID_STBCBCF_ZPSM = 1995812124806711300L;
    /** 水土保持补偿费收入-建设期收入 */
    public static final Long ID_STBCBCF_JSQSR_ZPSM = 1995812124806711301L;
    /** 水土保持补偿费收入-开采期收入 */
    public static final Long ID_STBCBCF_KCQSR_ZPSM = 1995812124806711302L;
    /** 水土保持补偿费收入-其他收入 */
    public static final Long ID_STBCBCF_QTSR_ZPSM = 1995812124806711303L;

    /** 通用申报表零申报时须为零的字段 */
    public static final List<String> zeroFields_ty = Collections.unmodifiableList(Arrays.asList(
            "jsfyjs", "ynse", "jmse", "deductioncode", "yjse", "ybse"));

    /** 非税收入通用申报表零申报时须为零的字段 */
    public static final List<String> zeroFields_fssrty = Collections.unmodifiableList(Arrays.asList(
            "yjfjs", "yjfjscke", "jsfyjs", "ynse", "jmse", "deductioncode", "yjse", "ybse"));

    /** 零申报时须为空的字段 */
    public static final List<String> emptyFields = Collections.emptyList();

    /**
     * Private, so the class only serves its constants.
     */
    private ZspmConstant() {
    }
}
