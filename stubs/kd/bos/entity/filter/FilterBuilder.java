// Stand-in for the Kingdee platform's FilterBuilder: a filter condition's rows to one QFilter. Rows join left to right
// by their logic ("0" and, "1" or), brackets group; compare type codes: 67/105 =, 83 !=, 17 in, 34 not in,
// 59 contains, 58 not contains, 60 starts with, 211 ends with (the codes the project uses); another code fails.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

    private final List<SimpleFilterRow> rows = new ArrayList<>();
    private QFilter qFilter;

    public FilterBuilder(IDataEntityType type, FilterCondition condition) {
        if (condition != null) {
            condition.getFilterRow().stream().filter(r -> r.getFieldName() != null && !r.getFieldName().isEmpty()).forEach(rows::add);
        }
    }

    public void setUserService(UserService userService) {
    }

    public void setTimeService(TimeService timeService) {
    }

    public void buildFilter(boolean isMobile) {
        List<Object> tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (int b = 0; row.getLeftBracket() != null && b < row.getLeftBracket().trim().length(); b++) {
                tokens.add("(");
            }
            tokens.add(row);
            for (int b = 0; row.getRightBracket() != null && b < row.getRightBracket().trim().length(); b++) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? "or" : "and");
            }
        }
        qFilter = tokens.isEmpty() ? null : expr(tokens, new int[]{0});
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return new FilterObject(qFilter);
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
        return toQFilter((SimpleFilterRow) token);
    }

    private static QFilter toQFilter(SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        row.getValue().forEach(v -> values.add(v.getValue()));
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
                throw new KDBizException("unsupported compare type " + row.getCompareType());
        }
    }
}
