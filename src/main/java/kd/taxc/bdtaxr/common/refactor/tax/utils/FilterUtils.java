package kd.taxc.bdtaxr.common.refactor.tax.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 计税过滤条件（过滤控件的 FilterCondition JSON）转 QFilter，及其字段与参数
 */
public class FilterUtils {

    /**
     * 过滤条件转QFilter：行按括号与逻辑（0 并且、1 或者）组合
     *
     * @param filter       过滤条件JSON
     * @param emptyMeetAll 无过滤行时是否返回恒真条件（否则返回 null）
     */
    public static QFilter buildFilter(String filter, boolean emptyMeetAll) {
        List<SimpleFilterRow> rows = StringUtil.isBlank(filter) ? new ArrayList<>()
                : SerializationUtils.fromJsonString(filter, FilterCondition.class).getFilterRow();
        rows = rows.stream().filter(r -> StringUtil.isNotBlank(r.getFieldName())).collect(Collectors.toList());
        if (rows.isEmpty()) {
            return emptyMeetAll ? QFilter.of("1=1") : null;
        }
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (int b = 0; b < length(row.getLeftBracket()); b++) {
                tokens.add("(");
            }
            tokens.add(row);
            for (int b = 0; b < length(row.getRightBracket()); b++) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? "or" : "and");
            }
        }
        return expr(tokens, new int[]{0});
    }

    /** 条件 {逻辑 条件}，自左向右组合 */
    private static QFilter expr(List<Object> tokens, int[] pos) {
        QFilter result = term(tokens, pos);
        while (pos[0] < tokens.size() && ("and".equals(tokens.get(pos[0])) || "or".equals(tokens.get(pos[0])))) {
            boolean or = "or".equals(tokens.get(pos[0]++));
            QFilter next = term(tokens, pos);
            result = or ? result.or(next) : result.and(next);
        }
        return result;
    }

    private static QFilter term(List<Object> tokens, int[] pos) {
        Object token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            QFilter inner = expr(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return inner;
        }
        return toQFilter((SimpleFilterRow) token);
    }

    private static int length(String s) {
        return null == s ? 0 : s.trim().length();
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        Object first = values.isEmpty() ? null : values.get(0);
        String field = row.getFieldName();
        switch (row.getCompareType()) {
            case "67":
            case "105":
                return new QFilter(field, "=", first);
            case "83":
                return new QFilter(field, "!=", first);
            case "17":
                return new QFilter(field, "in", values);
            case "34":
                return new QFilter(field, "not in", values);
            case "59":
                return new QFilter(field, "like", "%" + first + "%");
            case "58":
                return new QFilter(field, "not like", "%" + first + "%");
            case "60":
                return new QFilter(field, "like", first + "%");
            case "211":
                return new QFilter(field, "like", "%" + first);
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的比较方式：%s", "FilterUtils_0", "taxc-bdtaxr-common"), row.getCompareType()));
        }
    }

    /** 过滤条件用到的字段（含嵌套条件），去重 */
    public static String[] getQFilterKey(QFilter[] qFilters) {
        Set<String> keys = new LinkedHashSet<>();
        for (QFilter q : qFilters) {
            collectKey(q, keys);
        }
        return keys.toArray(new String[0]);
    }

    private static void collectKey(QFilter q, Set<String> keys) {
        if (!"1".equals(q.getProperty())) {
            keys.add(q.getProperty());
        }
        q.getNests(true).forEach(n -> collectKey(n.getFilter(), keys));
    }

    /** 过滤条件的参数：字段 - 其值 */
    public static Map<String, Object> getFilterParams(String filter) {
        Map<String, Object> params = new HashMap<>();
        if (StringUtil.isNotBlank(filter)) {
            for (SimpleFilterRow row : SerializationUtils.fromJsonString(filter, FilterCondition.class).getFilterRow()) {
                params.put(row.getFieldName(), row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList()));
            }
        }
        return params;
    }
}
