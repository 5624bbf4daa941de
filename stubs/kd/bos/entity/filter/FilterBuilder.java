// Stand-in for the Kingdee platform's FilterBuilder: a filter condition's rows on an entity made into one QFilter
// (an entry's field gets its entry's name in front) and a description. Rows join left to right by their logic
// ("0" and, "1" or), brackets group; compare type codes: 67/105 =, 83 !=, 17 in, 34 not in, 59 contains,
// 58 not contains, 60 starts with, 211 ends with (the codes the project uses); another code fails.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final MainEntityType type;
    private final List<SimpleFilterRow> rows = new ArrayList<>();
    private FilterObject filterObject;

    public FilterBuilder(IDataEntityType type, FilterCondition condition) {
        this.type = type instanceof MainEntityType ? (MainEntityType) type : null;
        if (condition != null) {
            condition.getFilterRow().stream().filter(r -> r.getFieldName() != null && !r.getFieldName().isEmpty()).forEach(rows::add);
        }
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    /** The rows bound to their fields (the QFilter and description are made by buildFilter). */
    public FilterObject getFilterObject() {
        if (filterObject == null) {
            filterObject = new FilterObject();
            for (SimpleFilterRow row : rows) {
                filterObject.getFilterRows().add(new FilterRow(row, new FilterField(row.getFieldName(), caption(row.getFieldName()), 0)));
            }
        }
        return filterObject;
    }

    public void buildFilter(boolean ignored) {
        FilterObject fo = getFilterObject();
        List<Object> tokens = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        List<FilterRow> bound = fo.getFilterRows();
        for (int i = 0; i < bound.size(); i++) {
            SimpleFilterRow row = bound.get(i).getRow();
            String left = row.getLeftBracket() == null ? "" : row.getLeftBracket().trim();
            String right = row.getRightBracket() == null ? "" : row.getRightBracket().trim();
            CompareTypeDto.Type cmp = CompareTypeDto.Type.of(row.getCompareType());
            List<Object> values = row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
            left.chars().forEach(c -> tokens.add("("));
            tokens.add(qFilter(path(row.getFieldName()), cmp, values));
            right.chars().forEach(c -> tokens.add(")"));
            text.append(left).append(bound.get(i).getFilterField().getCaption()).append(' ').append(cmp.getCaption()).append(' ')
                    .append(values.stream().map(String::valueOf).collect(Collectors.joining(";"))).append(right);
            if (i < bound.size() - 1) {
                boolean or = "1".equals(row.getLogic());
                tokens.add(or ? "or" : "and");
                text.append(or ? " 或者 " : " 并且 ");
            }
        }
        fo.setQFilter(tokens.isEmpty() ? null : expr(tokens, new int[]{0}));
        fo.setFilter(text.toString());
    }

    public QFilter getQFilter() {
        return filterObject == null ? null : filterObject.getQFilter();
    }

    private static QFilter qFilter(String field, CompareTypeDto.Type cmp, List<Object> values) {
        if (cmp == CompareTypeDto.Type.IN || cmp == CompareTypeDto.Type.NOT_IN) {
            return new QFilter(field, cmp.getCp(), values);
        }
        return new QFilter(field, cmp.getCp(), cmp.pattern(values.isEmpty() ? null : values.get(0)));
    }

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
        return (QFilter) token;
    }

    /** The field's path from the bill: an entry's field gets the entry in front. */
    private String path(String fieldName) {
        String head = fieldName.split("\\.")[0];
        if (type == null || type.getProperties().get(head) != null) {
            return fieldName;
        }
        for (EntityType entry : type.getAllEntities().values()) {
            if (entry != type && entry.getProperties().get(head) != null) {
                return entry.getName() + "." + fieldName;
            }
        }
        return fieldName;
    }

    /** The field's display name (a base-data field's number or name after it), or its name. */
    private String caption(String fieldName) {
        String[] parts = fieldName.split("\\.");
        IDataEntityProperty p = type == null ? null : type.findProperty(parts[0]);
        String caption = p instanceof DynamicProperty && ((DynamicProperty) p).getDisplayName() != null
                && ((DynamicProperty) p).getDisplayName().toString() != null ? ((DynamicProperty) p).getDisplayName().toString() : parts[0];
        if (parts.length > 1) {
            caption += "." + ("number".equals(parts[1]) ? "编码" : "name".equals(parts[1]) ? "名称" : parts[1]);
        }
        return caption;
    }
}
