/*
 * Parses formula text: it finds each sum(...) part whose keys include one of the two-part
 * "entity#field" form, and pulls keys out of [...] groups or comma lists. getSumFormula matches
 * parentheses by depth and then asks getMatchKeyList whether the part qualifies; isSumFormula only
 * tests that the list is not empty.
 */
package kd.taxc.bdtaxr.common.util.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公式文本工具：动态行求和公式 sum(实体#字段) 的识别和拆分、公式里 [..] 中的取数key
 */
public class FormulaUtils {

    /**
     * Captures the text inside one pair of square brackets that holds no nested brackets.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\\[([^\\[\\]]*)\\]");

    /**
     * Whole integers with an optional minus sign: "12" and "-3" match, while "1.5" does not.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("-?\\d+");

    private FormulaUtils() {
    }

    /**
     * 公式中的动态行求和片段：sum(..) 里引用了不带行号的key（实体#字段），如 sum(cdsbs2#biaoj)、sum({P[cdsbs2#biaoj]})
     */
    public static List<String> getSumFormula(String formula) {
        List<String> result = new ArrayList<>();
        if (formula == null) {
            return result;
        }
        // The search runs on lowercase text, so "SUM(" is found as well, while characters are read
        // from the original text.
        String lower = formula.toLowerCase();
        int from = 0;
        int start;
        while ((start = lower.indexOf("sum(", from)) >= 0) {
            int depth = 0;
            int end = -1;
            // The scan begins at the "(" of "sum(", so depth becomes 1 there, and the closing ")"
            // that brings it back to 0 ends the part; for "sum(a(b))" that is the last character.
            for (int i = start + 3; i < formula.length(); i++) {
                char c = formula.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    end = i;
                    break;
                }
            }
            // An unclosed "sum(" stops the search and keeps the parts already found.
            if (end < 0) {
                break;
            }
            String sum = formula.substring(start, end + 1);
            // The part is kept only if some key splits into exactly two pieces on "#":
            // "cdsbs2#biaoj" qualifies, while "cdsbs2#biaoj#1" does not.
            if (getMatchKeyList(sum).stream().anyMatch(k -> k.split("#").length == 2)) {
                result.add(sum);
            }
            // Searching resumes after the matched part, so a sum nested inside it is not reported
            // separately.
            from = end + 1;
        }
        return result;
    }

    public static boolean isSumFormula(String formula) {
        return !getSumFormula(formula).isEmpty();
    }

    /**
     * sum(..) 里的key：有 [..] 时取其中内容，否则取括号里逗号分隔的各项
     */
    public static List<String> getMatchKeyList(String formula) {
        List<String> keys = new ArrayList<>();
        Matcher matcher = KEY_PATTERN.matcher(formula);
        // Each bracket group is added trimmed, so "sum({P[cdsbs2#biaoj]})" gives "cdsbs2#biaoj".
        while (matcher.find()) {
            keys.add(matcher.group(1).trim());
        }
        // With no brackets, the text between the first "(" and the last ")" is split on commas:
        // "sum(a#b, c#d)" gives "a#b" and "c#d", and blank items are dropped.
        if (keys.isEmpty()) {
            int start = formula.indexOf('(');
            int end = formula.lastIndexOf(')');
            if (start >= 0 && end > start) {
                for (String key : formula.substring(start + 1, end).split(",")) {
                    if (!key.trim().isEmpty()) {
                        keys.add(key.trim());
                    }
                }
            }
        }
        return keys;
    }

    /**
     * 公式中第一个 [..] 里的key，没有时返回原文
     */
    public static String getMatchKey(String formula) {
        Matcher matcher = KEY_PATTERN.matcher(formula);
        // Without a bracket group the whole formula is returned untrimmed.
        return matcher.find() ? matcher.group(1).trim() : formula;
    }

    public static boolean isNumeric(String str) {
        return str != null && NUMERIC_PATTERN.matcher(str.trim()).matches();
    }
}
