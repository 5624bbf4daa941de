/*
 * Evaluates Fel expressions with one engine per thread. Each engine is created on first use, with
 * extra functions registered through small CommonFunction adapters. These functions and isTrue
 * convert their operands with toDecimal, so null, blank and non-numeric text count as zero in
 * sums, comparisons and rounding.
 */
package kd.taxc.bdtaxr.common.refactor.formula.cal;

import com.greenpineyu.fel.FelEngine;
import com.greenpineyu.fel.FelEngineImpl;
import com.greenpineyu.fel.function.CommonFunction;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

/**
 * Fel 表达式求值，注册公式使用的函数：if、sum、max、min、abs、round
 */
public class FelService {

    /**
     * ThreadLocal gives each thread its own engine instance, so an engine is never shared between
     * threads.
     */
    private static final ThreadLocal<FelEngine> ENGINE = ThreadLocal.withInitial(FelService::createEngine);

    private FelService() {
    }

    public static Object eval(String expression) {
        return ENGINE.get().eval(expression);
    }

    private static FelEngine createEngine() {
        FelEngine engine = new FelEngineImpl();
        // The if function picks one of its already-evaluated arguments; args[0] is tested with
        // isTrue, so a non-zero number or the text "true" selects args[1].
        engine.addFun(fun("if", args -> isTrue(args[0]) ? args[1] : args[2]));
        engine.addFun(fun("sum", args -> {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object arg : args) {
                sum = sum.add(toDecimal(arg));
            }
            return sum;
        }));
        engine.addFun(fun("max", args -> {
            // max and min start from the first argument and compare it with itself again, which
            // leaves the result unchanged. For example, max(3, "x", 5) gives 5, and min(3, "x", 5)
            // gives 0, because "x" counts as 0.
            BigDecimal max = toDecimal(args[0]);
            for (Object arg : args) {
                max = max.max(toDecimal(arg));
            }
            return max;
        }));
        engine.addFun(fun("min", args -> {
            BigDecimal min = toDecimal(args[0]);
            for (Object arg : args) {
                min = min.min(toDecimal(arg));
            }
            return min;
        }));
        engine.addFun(fun("abs", args -> toDecimal(args[0]).abs()));
        // round defaults to zero decimals and rounds half-up: round(2.345, 2) gives 2.35, and
        // round(2.5) gives 3.
        engine.addFun(fun("round", args -> toDecimal(args[0])
                .setScale(args.length > 1 ? toDecimal(args[1]).intValue() : 0, RoundingMode.HALF_UP)));
        return engine;
    }

    private static CommonFunction fun(String name, Function<Object[], Object> body) {
        return new CommonFunction() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public Object call(Object[] arguments) {
                return body.apply(arguments);
            }
        };
    }

    /**
     * Booleans are used directly, and numbers are true when non-zero. Anything else is true only
     * when its text is "true", ignoring case, so null is false.
     */
    static boolean isTrue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return toDecimal(value).signum() != 0;
        }
        return value != null && "true".equalsIgnoreCase(value.toString());
    }

    /**
     * 数值转换，空值及非数字文本按0处理
     */
    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Doubles go through BigDecimal.valueOf, which uses their shortest decimal string, so 0.1
        // stays 0.1 rather than its full binary expansion.
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        // Integers and all other types are parsed from their trimmed text, and a parse failure
        // returns zero instead of throwing.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
