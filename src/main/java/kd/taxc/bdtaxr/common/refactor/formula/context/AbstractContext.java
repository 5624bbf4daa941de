/*
 * Base for formula contexts that replace each reference in a formula with a literal value;
 * CalculateService then evaluates the result. A cell reference reads from data, but when the value
 * is missing, or stale during a linked recalculation, the referenced cell's formula is calculated
 * first, guarded per thread against cycles. Parameters come from param before businessParam. M
 * references run a metadata query once and cache the result by a hash of the query text. &(name)
 * placeholders are substituted last. Recalculation bookkeeping is reset whenever variableKey is
 * replaced by a different map.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.refactor.formula.value.impl.MetadataGetValue;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 公式上下文：把公式中的取数引用替换为值。
 * Q/S 单元格、P 参数（无此参数按空值）、C 常量、R 规则取数结果、M 元数据取数（msql）、CP 其它期间值；&amp;(name) 为业务参数
 */
public abstract class AbstractContext implements Context {

    /**
     * BIZ_PARAM captures the name inside &(...) and allows word characters, dot and #. MSQL_PARAM
     * captures a :name that starts with a letter or underscore. NUMBER accepts an optional minus,
     * no leading zeros and an optional fraction, so "007" or "1e3" is quoted as text.
     */
    private static final Pattern BIZ_PARAM = Pattern.compile("&\\(([\\w.#]+)\\)");
    private static final Pattern MSQL_PARAM = Pattern.compile(":([a-zA-Z_][\\w.]*)");
    private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?");

    /** 所有公式，key为单元格key */
    protected Map<String, FormulaVo> formulas;
    /** 单元格值 */
    protected Map<String, String> data;
    /** 公式参数 */
    protected Map<String, Object> param;
    /** 业务参数 */
    protected Map<String, String> businessParam;
    /** 单元格格式 */
    protected Map<String, Object> allCellFormat;
    /** 单元格字段类型：EntityField，远程调用传入时为其json对象 */
    protected Map allEntityFieldByType;
    /** 需要重算的单元格key（有序） */
    protected Map<String, String> variableKey;
    /** 规则取数结果 */
    protected Map<String, String> ruleValues;
    protected Long tmpId;
    /** 0：模板初始化全量计算；1：单元格修改后的联动计算 */
    protected int calType;
    /** 计算出错的单元格key与原因 */
    protected Map<String, String> errorInfo = new ConcurrentHashMap<>();
    /** M公式取数值，key为公式文本hash */
    protected final Map<String, String> mValues = new ConcurrentHashMap<>();

    /** 本次联动计算已重算的key */
    private Set<String> recalculated = ConcurrentHashMap.newKeySet();
    /**
     * Holds the variableKey map that the recalculated set belongs to. The comparison is by
     * reference, so assigning a new variableKey starts a fresh set without an explicit reset call.
     */
    private Map<String, String> recalculatedFor;
    /** 当前线程正在计算的key，防止循环引用 */
    private final ThreadLocal<Set<String>> calculating = ThreadLocal.withInitial(HashSet::new);

    /**
     * 解析公式：取数引用替换为值
     */
    public String parse(FormulaVo formulaVo) {
        // A blank formula returns an empty string and is not marked as recalculated.
        if (StringUtil.isBlank(formulaVo.getFormula())) {
            return "";
        }
        // The key is marked before its references are resolved. A dependent that reads this cell
        // back during the same pass therefore sees it as fresh and does not start a second
        // calculation.
        markRecalculated(formulaVo.getFormulaKey());
        List<Map<String, String>> infos = formulaVo.getParseInfos();
        // Parse results are cached on the FormulaVo, so the text is split only once. If the
        // formula text changes, parsed must be reset to false, or the old infos are reused.
        if (!formulaVo.isParsed() || infos == null) {
            infos = new ArrayList<>();
            for (String f : ParseUtils.parseformula(formulaVo.getFormula())) {
                infos.add(ParseUtils.parseFormulaZKH(f));
            }
            formulaVo.setParseInfos(infos);
            formulaVo.setParsed(true);
        }
        String result = formulaVo.getFormula();
        for (Map<String, String> info : infos) {
            String value = getValue(info, formulaVo);
            // Replacement is textual over the whole formula, so every occurrence of the same
            // reference takes the value. A reference with no value stays in the text.
            if (value != null && ParseUtils.getOrginalStr(info) != null) {
                result = result.replace(ParseUtils.getOrginalStr(info), value);
            }
        }
        // Business parameters are handled after all references, so an &(name) that appears inside
        // a substituted value is also replaced.
        return replaceBizParam(result);
    }

    /**
     * 解析公式（逐字符扫描取数引用）
     */
    public String parseNew(FormulaVo formulaVo) {
        if (StringUtil.isBlank(formulaVo.getFormula())) {
            return "";
        }
        markRecalculated(formulaVo.getFormulaKey());
        String result = formulaVo.getFormula();
        // Unlike parse, this rebuilds each reference as {type[value]} for replacement and caches
        // nothing on the FormulaVo; entries without a type are skipped.
        for (Map<String, String> info : ParseUtils.parseformulaTypeKey(formulaVo.getFormula())) {
            if (ParseUtils.getType(info) == null) {
                continue;
            }
            String value = getValue(info, formulaVo);
            if (value != null) {
                result = result.replace("{" + ParseUtils.getType(info) + "[" + ParseUtils.getValue(info) + "]}", value);
            }
        }
        return replaceBizParam(result);
    }

    /**
     * 解析公式并记录每个取数引用的值
     */
    public String parseWithLog(String formula, List<String> logs) {
        String result = formula;
        for (String f : ParseUtils.parseformula(formula)) {
            Map<String, String> info = ParseUtils.parseFormulaZKH(f);
            // Each log line shows the raw reference and its value, with null where none was found.
            // Unresolved references stay in the returned text.
            String value = getValue(info, null);
            logs.add(f + " = " + value);
            if (value != null) {
                result = result.replace(f, value);
            }
        }
        return replaceBizParam(result);
    }

    /**
     * 取数引用的值，已转为可参与表达式计算的形式（文本加引号）；取不到时返回null
     */
    public String getValue(Map<String, String> map, FormulaVo formulaVo) {
        String type = ParseUtils.getType(map);
        String key = ParseUtils.getValue(map);
        if (type == null || key == null) {
            return null;
        }
        switch (type) {
            case "Q":
            case "S":
                // Q and S read the cell, calculating it first when needed, and quote the value
                // when the cell's field is not numeric. An empty cell becomes "" or 0 to match.
                return literal(cellValue(key), isTextField(key));
            case "C":
                // C uses the key itself as the constant. Because text is true, an empty constant
                // becomes "", but numbers and true/false still come out bare, and only other text
                // is quoted.
                return literal(key, true);
            case "P":
                String p = paramLiteral(key);
                // A missing P parameter takes the empty form of the cell that owns the formula: ""
                // for a text cell and 0 otherwise.
                return p == null ? literal(null, isTextField(formulaVo == null ? null : formulaVo.getFormulaKey())) : p;
            case "CP":
                String cp = paramLiteral(key);
                // A missing CP value always becomes 0, whatever the cell's type.
                return cp == null ? "0" : cp;
            case "R":
                String rule = ruleValues == null ? null : ruleValues.get(key);
                // R values come only from ruleValues and are never calculated here. A missing or
                // blank value becomes 0.
                return literal(rule, false);
            case "M":
                String md5 = StringUtil.hashFormulaStr(key);
                String m = mValues.get(md5);
                // M results are cached under the hash of the query text, so the same query in
                // different formulas runs once. A cached empty string also becomes 0.
                return literal(m != null ? m : calMFormula(md5, key), false);
            default:
                return null;
        }
    }

    /**
     * 计算M公式（元数据取数msql，:name 为参数），结果放入上下文
     */
    public String calMFormula(String md5, String msql) {
        Matcher matcher = MSQL_PARAM.matcher(msql);
        StringBuffer sql = new StringBuffer();
        // Each :name is looked up in param and then in businessParam, and an unknown name is left
        // in the query as written. quoteReplacement stops $ or a backslash in a value from being
        // read as a group reference.
        while (matcher.find()) {
            Object value = param == null ? null : param.get(matcher.group(1));
            if (value == null && businessParam != null) {
                value = businessParam.get(matcher.group(1));
            }
            matcher.appendReplacement(sql, Matcher.quoteReplacement(value == null ? matcher.group() : value.toString()));
        }
        matcher.appendTail(sql);
        String value = MetadataGetValue.getValue(sql.toString());
        // A null result is cached as an empty string, so the query is not repeated. The first
        // caller still gets null, which literal turns into 0.
        mValues.put(md5, value == null ? "" : value);
        return value;
    }

    /**
     * These accessors return the context's own maps, so a caller's changes are seen by later
     * parsing.
     */
    public Map<String, String> getVariableKey() {
        return variableKey;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Map<String, String> getErrorInfo() {
        return errorInfo;
    }

    private String cellValue(String key) {
        String value = data == null ? null : data.get(key);
        FormulaVo formula = formulas == null ? null : formulas.get(key);
        // In a linked recalculation (calType 1), a cell that is listed in variableKey but not yet
        // recalculated in this pass is stale, and its stored value is ignored.
        boolean stale = calType == 1 && variableKey != null && variableKey.containsKey(key) && !isRecalculated(key);
        // add returns false when this thread is already calculating the key. So when A refers to B
        // and B refers back to A, the inner read of A returns A's stored value instead of
        // recursing. The finally block frees the key even if calculate throws, and the value is
        // then re-read from data.
        if (formula != null && (value == null || stale) && calculating.get().add(key)) {
            try {
                calculate(formula);
            } finally {
                calculating.get().remove(key);
            }
            value = data.get(key);
        }
        return value;
    }

    private void markRecalculated(String key) {
        // isRecalculated(null) is called for its side effect: it resets the set when variableKey
        // has changed. It always returns true for null, so a non-null key is always added.
        if (key != null && isRecalculated(null)) {
            recalculated.add(key);
        }
    }

    /**
     * synchronized makes the check and reset of the set and its owner one step for all threads
     * that share this context.
     */
    private synchronized boolean isRecalculated(String key) {
        if (recalculatedFor != variableKey) {
            recalculated = ConcurrentHashMap.newKeySet();
            recalculatedFor = variableKey;
        }
        return key == null || recalculated.contains(key);
    }

    private String paramLiteral(String key) {
        Object value = param == null ? null : param.get(key);
        if (value == null && businessParam != null) {
            value = businessParam.get(key);
        }
        // Parameter values are not judged by field type: numbers and true/false stay bare, other
        // text is quoted, and a blank value becomes 0.
        return value == null ? null : literal(value.toString(), false);
    }

    private String replaceBizParam(String formula) {
        // When the formula has no &, it is returned before any regex work.
        if (formula.indexOf('&') < 0) {
            return formula;
        }
        Matcher matcher = BIZ_PARAM.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String value = paramLiteral(matcher.group(1));
            // An unknown business parameter becomes 0. For example, &(rate) with rate=0.13 in
            // param becomes 0.13, and with no such entry it becomes 0.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "0" : value));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private boolean isTextField(String key) {
        EntityField field = entityField(key);
        return field != null && !CalculateService.isNumberField(field);
    }

    protected EntityField entityField(String key) {
        // Entries may be EntityField objects or, after a remote call, their JSON form. The JSON
        // form is converted by a round trip through JSON on every lookup.
        Object field = allEntityFieldByType == null ? null : allEntityFieldByType.get(key);
        if (field == null || field instanceof EntityField) {
            return (EntityField) field;
        }
        return JSON.parseObject(JSON.toJSONString(field), EntityField.class);
    }

    /**
     * 值转为表达式中的字面量：数字原样，其它加引号；空值按文本字段为空串、否则为0
     */
    protected static String literal(String value, boolean text) {
        // A blank value never becomes bare empty text: a text field gets "" and everything else
        // gets 0.
        if (value == null || value.trim().isEmpty()) {
            return text ? "\"\"" : "0";
        }
        String v = value.trim();
        if (NUMBER.matcher(v).matches()) {
            // Negative numbers are wrapped in parentheses, so a-b with b=-5 becomes a-(-5) rather
            // than a--5.
            return v.startsWith("-") ? "(" + v + ")" : v;
        }
        if ("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) {
            return v.toLowerCase();
        }
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, text holding one quote character becomes a quoted literal with
        // that quote preceded by a single backslash.
        return "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
