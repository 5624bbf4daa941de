/*
 * Flattens data tables into one text map whose keys are entity#row#field. Both tableToMap
 * overloads end in putRows, which numbers each row and turns every field value into text through
 * toText. When a metadata map is given, only tables named among its keys are kept; otherwise every
 * table is kept.
 */
package kd.taxc.bdtaxr.common.db;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 数据表的行转成申报表数据（实体#行号#字段 到值）；行号取行的申报流水序号 ewblxh，没有时按行的顺序
 */
public class MapToTableUtils {

    /**
     * Row property holding the row number; when present and non-empty it replaces the
     * position-based number.
     */
    private static final String EWBLXH = "ewblxh";

    /**
     * 模板用到的表（metaMap 的键）的数据
     */
    public static Map<String, String> tableToMap(Map<String, DynamicObjectCollection> tables, Map<String, String> metaMap) {
        // A null table map gives an empty result instead of failing.
        Map<String, String> data = new HashMap<>();
        if (tables == null) {
            return data;
        }
        tables.forEach((entity, rows) -> {
            // A null metaMap lets every table through.
            if (metaMap == null || metaMap.containsKey(entity)) {
                putRows(data, entity, rows);
            }
        });
        return data;
    }

    /**
     * 所有表的数据
     */
    public static Map<String, String> tableToMap(Map<String, DynamicObjectCollection> tables, String templateType) {
        // The cast picks the Map overload so all tables are flattened.
        return tableToMap(tables, (Map<String, String>) null);
    }

    private static void putRows(Map<String, String> data, String entity, DynamicObjectCollection rows) {
        if (rows == null) {
            return;
        }
        int index = 0;
        for (DynamicObject row : rows) {
            index++;
            // index counts every row, numbered or not: the third row without ewblxh gets "3",
            // while a row whose ewblxh is "5" gets "5". Two rows with the same number write the
            // same keys, and the later row wins.
            String rowNo = row.get(EWBLXH) != null && !"".equals(row.getString(EWBLXH)) ? row.getString(EWBLXH) : String.valueOf(index);
            for (Map.Entry<String, Object> field : row.values().entrySet()) {
                String text = toText(field.getValue());
                // Null values and nested collections yield no key at all.
                if (text != null) {
                    data.put(entity + "#" + rowNo + "#" + field.getKey(), text);
                }
            }
        }
    }

    private static String toText(Object value) {
        if (value == null || value instanceof DynamicObjectCollection) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value);
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form, so 1E+3 is written as "1000".
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
