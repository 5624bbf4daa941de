/*
 * Converts filter-control conditions stored as JSON into QFilter objects and extracts their parts.
 * buildFilter parses the JSON and lets the platform FilterBuilder produce the QFilter.
 * getQFilterKey gathers every field a set of QFilters uses, including nested ones. getFilterParams
 * maps each filter row's field name to the list of its values.
 */
package kd.taxc.bdtaxr.common.refactor.tax.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 计税过滤条件（过滤控件的 FilterCondition JSON）转 QFilter，及其字段与参数
 */
public class FilterUtils {

    /**
     * 过滤条件转QFilter：行按括号与逻辑（0 并且、1 或者）组合，由平台的过滤条件构建器生成
     *
     * @param filter       过滤条件JSON
     * @param emptyMeetAll 无过滤行时是否返回恒真条件（否则返回 null）
     */
    public static QFilter buildFilter(String filter, boolean emptyMeetAll) {
        // A blank string gives a null condition, which is still handed to the builder.
        FilterCondition condition = StringUtil.isBlank(filter) ? null : SerializationUtils.fromJsonString(filter, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(null, condition);
        builder.buildFilter(false);
        QFilter qFilter = builder.getQFilter();
        // When the builder produces no filter and emptyMeetAll is true, the constant 1=1 filter is
        // returned; otherwise null can come back.
        return qFilter == null && emptyMeetAll ? QFilter.of("1=1") : qFilter;
    }

    /** 过滤条件用到的字段（含嵌套条件），去重 */
    public static String[] getQFilterKey(QFilter[] qFilters) {
        // An insertion-ordered set, so a field used several times appears once, in first-seen
        // order.
        Set<String> keys = new LinkedHashSet<>();
        for (QFilter q : qFilters) {
            collectKey(q, keys);
        }
        return keys.toArray(new String[0]);
    }

    private static void collectKey(QFilter q, Set<String> keys) {
        // A property named 1 is not treated as a field and is left out.
        if (!"1".equals(q.getProperty())) {
            keys.add(q.getProperty());
        }
        // Recurses into nested filters so that fields inside and/or branches are collected too.
        q.getNests(true).forEach(n -> collectKey(n.getFilter(), keys));
    }

    /** 过滤条件的参数：字段 - 其值 */
    public static Map<String, Object> getFilterParams(String filter) {
        Map<String, Object> params = new HashMap<>();
        if (StringUtil.isNotBlank(filter)) {
            for (SimpleFilterRow row : SerializationUtils.fromJsonString(filter, FilterCondition.class).getFilterRow()) {
                // Each value is a list of the row's raw filter values. A later row with the same
                // field name overwrites the earlier one.
                params.put(row.getFieldName(), row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList()));
            }
        }
        return params;
    }
}
