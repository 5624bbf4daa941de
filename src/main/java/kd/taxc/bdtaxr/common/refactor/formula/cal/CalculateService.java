/*
 * Evaluates formulas through FelService and turns each result into a cell string shaped by the
 * target EntityField. The main calculate method either records an error and returns the field's
 * default, or rethrows. The other entry points wrap it, or FelService, for message text, previews
 * and check formulas. Numbers bound for numeric fields round half-up to the field's scale, or to
 * zero places for integer types. Other numbers keep up to ten decimals, with trailing zeros
 * stripped.
 */
package kd.taxc.bdtaxr.common.refactor.formula.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 公式计算：已替换取数值的公式交给 Fel 求值，结果按单元格字段类型格式化
 */
public class CalculateService {

    private static final Log logger = LogFactory.getLog(CalculateService.class);

    /** 数值类字段类型（字段属性类名去掉 Prop） */
    private static final Set<String> NUMBER_TYPES = new HashSet<>(Arrays.asList(
            "Decimal", "Amount", "Price", "Qty", "Integer", "Long", "BigInt"));

    /** 无字段精度时保留的小数位 */
    private static final int DEFAULT_SCALE = 10;

    private CalculateService() {
    }

    /**
     * 计算单元格公式
     *
     * @param formula     已替换取数值的公式
     * @param formulaType 公式类型
     * @param field       单元格字段，决定结果的格式与精度，可为空
     * @param key         单元格key
     * @param recordError true：出错时记入errorInfo并返回字段默认值；false：抛出异常
     * @param errorInfo   出错的单元格key与原因
     * @return 格式化后的值
     */
    public static String calculate(String formula, String formulaType, EntityField field, String key,
                                   boolean recordError, Map<String, String> errorInfo) {
        // A blank formula is not evaluated. It yields "0" for numeric or absent fields and "" for
        // text fields.
        if (StringUtil.isBlank(formula)) {
            return defaultValue(field);
        }
        try {
            return format(FelService.eval(formula), field);
        } catch (RuntimeException e) {
            logger.error(String.format("公式计算异常，key=%s，类型=%s，公式=%s", key, formulaType, formula), e);
            if (!recordError) {
                throw e;
            }
            // errorInfo may be null. In that case the failure is only logged, and the default is
            // still returned.
            if (errorInfo != null && key != null) {
                errorInfo.put(key, formula + " : " + e.getMessage());
            }
            return defaultValue(field);
        }
    }

    /**
     * 计算表达式（如校验提示内容中的 {F[...]}），出错时原样返回
     */
    public static String calculate(String formula) {
        Map<String, String> errors = new HashMap<>(1);
        // The formula itself serves as the key, so a failure lands in the local map. Any entry
        // there means evaluation failed, and the original text is returned unchanged.
        String value = calculate(formula, null, null, formula, true, errors);
        return errors.isEmpty() ? value : formula;
    }

    /**
     * 公式预览求值，出错时抛出异常由调用方记录日志
     */
    public static String calculateWithLog(String formula) {
        Object value = FelService.eval(formula);
        // A null result counts as a failure here, whereas calculate would format it as the field
        // default.
        if (value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("公式无法求值：%s", "CalculateService_0", "taxc-bdtaxr-common"), formula));
        }
        return format(value, null);
    }

    /**
     * 校验公式求值：true（或非0）为通过；无法求值的校验公式不拦截
     */
    public static boolean check(String formula, String key) {
        try {
            // A formula that throws is logged and passes, so a broken check never blocks. Any
            // other result goes through FelService.isTrue.
            return FelService.isTrue(FelService.eval(formula));
        } catch (RuntimeException e) {
            logger.error(String.format("校验公式计算异常，key=%s，公式=%s", key, formula), e);
            return true;
        }
    }

    public static boolean isNumberField(EntityField field) {
        return field != null && NUMBER_TYPES.contains(field.getFieldType());
    }

    private static String defaultValue(EntityField field) {
        return field == null || isNumberField(field) ? "0" : "";
    }

    private static String format(Object value, EntityField field) {
        if (value == null) {
            return defaultValue(field);
        }
        if (value instanceof Number) {
            BigDecimal decimal = FelService.toDecimal(value);
            if (isNumberField(field)) {
                // For example, 2.345 into an Amount field with scale 2 gives "2.35", while into an
                // Integer field it gives "2".
                int scale = "Integer".equals(field.getFieldType()) || "Long".equals(field.getFieldType())
                        || "BigInt".equals(field.getFieldType()) ? 0 : field.getScale();
                return decimal.setScale(scale, RoundingMode.HALF_UP).toPlainString();
            }
            // For example, 2.50 gives "2.5", and 100 gives "100", because toPlainString avoids the
            // 1E+2 form that stripping trailing zeros would otherwise show.
            return decimal.setScale(DEFAULT_SCALE, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
        // Non-numeric results, such as strings or booleans, come back through toString with no
        // field formatting.
        return value.toString();
    }
}
