/*
 * Runs an msql through MsqlQueryService and returns its first result as text. If the first row is
 * a map, its first value in iteration order is used. An empty result or an empty row gives null.
 */
package kd.taxc.bdtaxr.common.refactor.formula.value.impl;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.service.MsqlQueryService;
import kd.taxc.bdtaxr.common.refactor.formula.utils.MsqlQueryUtil;

/**
 * 元数据取数（M公式）：执行msql，取第一行的值
 */
public class MetadataGetValue {

    /**
     * Only the static getValue is meant to be used, so the constructor is private.
     */
    private MetadataGetValue() {
    }

    public static String getValue(String msql) {
        List<Object> rows = new MsqlQueryService().query(msql);
        if (rows.isEmpty()) {
            return null;
        }
        Object first = rows.get(0);
        if (first instanceof Map) {
            Map<?, ?> row = (Map<?, ?>) first;
            // Which column counts as first depends on the iteration order of the row map.
            first = row.isEmpty() ? null : row.values().iterator().next();
        }
        return MsqlQueryUtil.objectToString(first);
    }
}
