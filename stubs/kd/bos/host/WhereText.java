// Part of the stand-in host (not a Kingdee class): where-clause text read by the druid SQL parser into a QFilter,
// and the date texts the host's filters accept.
package kd.bos.host;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class WhereText {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy-MM"};

    private WhereText() {
    }

    public static QFilter toFilter(String where) {
        return toFilter(SQLUtils.toSQLExpr(where, DbType.mysql));
    }

    private static QFilter toFilter(SQLExpr expr) {
        if (expr instanceof SQLInListExpr) {
            SQLInListExpr in = (SQLInListExpr) expr;
            List<Object> values = new ArrayList<>();
            for (SQLExpr target : in.getTargetList()) {
                values.add(value(target));
            }
            return new QFilter(name(in.getExpr()), in.isNot() ? "not in" : "in", values);
        }
        if (!(expr instanceof SQLBinaryOpExpr)) {
            throw new IllegalArgumentException("not a condition: " + expr);
        }
        SQLBinaryOpExpr op = (SQLBinaryOpExpr) expr;
        SQLBinaryOperator operator = op.getOperator();
        if (operator == SQLBinaryOperator.BooleanAnd) {
            return toFilter(op.getLeft()).and(toFilter(op.getRight()));
        }
        if (operator == SQLBinaryOperator.BooleanOr) {
            return toFilter(op.getLeft()).or(toFilter(op.getRight()));
        }
        if (operator == SQLBinaryOperator.Is || operator == SQLBinaryOperator.IsNot) {
            return new QFilter(name(op.getLeft()), operator == SQLBinaryOperator.Is ? "is null" : "is not null", null);
        }
        String cp;
        switch (operator) {
            case Equality: cp = "="; break;
            case NotEqual:
            case LessThanOrGreater: cp = "!="; break;
            case GreaterThan: cp = ">"; break;
            case GreaterThanOrEqual: cp = ">="; break;
            case LessThan: cp = "<"; break;
            case LessThanOrEqual: cp = "<="; break;
            case Like: cp = "like"; break;
            case NotLike: cp = "not like"; break;
            default: throw new IllegalArgumentException("operator not supported: " + operator.getName());
        }
        return new QFilter(name(op.getLeft()), cp, value(op.getRight()));
    }

    private static String name(SQLExpr expr) {
        return SQLUtils.toMySqlString(expr).replace("`", "");
    }

    private static Object value(SQLExpr expr) {
        if (expr instanceof SQLCharExpr) {
            return ((SQLCharExpr) expr).getText();
        }
        if (expr instanceof SQLIntegerExpr) {
            return ((SQLIntegerExpr) expr).getNumber();
        }
        if (expr instanceof SQLNumberExpr) {
            return ((SQLNumberExpr) expr).getNumber();
        }
        if (expr instanceof SQLBooleanExpr) {
            return ((SQLBooleanExpr) expr).getBooleanValue();
        }
        if (expr instanceof SQLNullExpr) {
            return null;
        }
        return name(expr);
    }

    /** A date from text in one of the host's date formats, or null. */
    public static Date toDate(String text) {
        for (String format : DATE_FORMATS) {
            if (text.length() == format.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(format);
                    f.setLenient(false);
                    return f.parse(text);
                } catch (ParseException e) {
                    // next format
                }
            }
        }
        return null;
    }
}
