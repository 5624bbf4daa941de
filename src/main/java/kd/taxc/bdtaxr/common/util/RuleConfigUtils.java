/*
 * Reads each custom data source's field entries and records which field name carries each of the
 * four state flags. The result maps the data source's entity name to a map from state key to field
 * name.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取数数据源（bdtaxr_custom_datasource）的状态字段：各数据源字段分录中标记为组织（orgstate）、日期（datastate）、
 * 年度（yearstate）、月份（monthstate）的字段
 */
public class RuleConfigUtils {

    private static final String[] STATES = {"orgstate", "datastate", "yearstate", "monthstate"};

    /**
     * 数据源实体名 => (状态 => 字段名)
     */
    public static ConcurrentHashMap<String, Map<String, String>> get(DynamicObject[] tables) {
        ConcurrentHashMap<String, Map<String, String>> result = new ConcurrentHashMap<>();
        for (DynamicObject table : tables) {
            Map<String, String> fields = new HashMap<>(4);
            // Each entry row may set several state flags, and every flag it sets points to that
            // row's fieldname.
            for (DynamicObject row : table.getDynamicObjectCollection("entryentity")) {
                for (String state : STATES) {
                    // When several rows set the same flag, the last row's field name wins.
                    if (row.getBoolean(state)) {
                        fields.put(state, row.getString("fieldname"));
                    }
                }
            }
            // Sources that share an entity name overwrite each other, and the last one is kept.
            result.put(table.getString("entityname"), fields);
        }
        return result;
    }
}
