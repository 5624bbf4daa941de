/*
 * Helpers for building tax calculation logs. They create an ordered map of step names to log text
 * from BillTaxStepEnum, join and number log lines, and format field values for display. They also
 * generate log numbers from a prefix, a timestamp and a counter shared by the whole process.
 */
package kd.taxc.bdtaxr.common.refactor.tax.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.constant.BillTaxStepEnum;

/**
 * 计税日志工具：步骤日志、显示值、日志编号
 */
public class TaxLogUtils {

    /**
     * Counter shared by every log number in this JVM. Only its value modulo 10000 appears in a
     * number.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** 各步骤名 - 空日志，按步骤顺序 */
    public static LinkedHashMap<String, String> initStepMap() {
        // The linked map keeps the enum's declaration order, and each step starts with an empty
        // string.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (BillTaxStepEnum step : BillTaxStepEnum.values()) {
            map.put(step.getStepName(), "");
        }
        return map;
    }

    /** 写入一个步骤的日志，逐行 */
    public static void setLogV(String stepName, Map<String, String> stepLogMap, List<String> logs) {
        // Replaces any earlier log for the same step, with the lines joined by newlines.
        stepLogMap.put(stepName, String.join("\n", logs));
    }

    /** 小步骤日志：每个小步骤一行标题，随后其内容 */
    public static List<String> generateSmallStepLogInfo(LinkedHashMap<String, String> smallStepMap) {
        List<String> lines = new ArrayList<>();
        int i = 1;
        for (Map.Entry<String, String> e : smallStepMap.entrySet()) {
            // Numbering starts at 1 and follows the map's insertion order. For example, entries A
            // and B give (1)A:, A's text, (2)B:, B's text.
            lines.add("(" + i++ + ")" + e.getKey() + ":");
            lines.add(e.getValue());
        }
        return lines;
    }

    /** 单据字段取值的显示文本：基础资料显示编码与名称 */
    public static String getEntityFieldValue(Object value, String entityName, String field) {
        if (value instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) value;
            // Base data is shown as its number and name separated by a space.
            return d.getString("number") + " " + d.getString("name");
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // Trailing zeros are dropped without scientific notation, so 12.500 shows as 12.5 and
            // 100.00 as 100.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return null == value ? "" : value.toString();
    }

    /** 日志编号：前缀 + 时间 + 序号 */
    public static String getLogNumber(String prefix, String billName) {
        // The sequence is taken modulo 10000 and padded to four digits, so the 10001st call gives
        // 0001. Calls within the same second share the timestamp and differ only in this suffix.
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", SEQ.incrementAndGet() % 10000);
    }
}
