// Stand-in for the Kingdee platform's QFilter: a condition on a property (dotted paths go through
// references and entries), joined with and/or, evaluated on the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Holds one condition (a property, a lower-cased compare type and a value) with AND and OR nests
 * that are applied left to right, with no precedence between them. test and testAll check that
 * condition in memory against DynamicObject rows, whereas the Kingdee platform's QFilter is turned
 * into SQL that the database runs. toString writes the condition back as where-clause text.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return "AND".equals(op);
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /**
     * A constant expression such as "1=1" (always met) or "1!=1" (never met), or where-clause text
     * ({@code a = 'x' and (b >= 1 or c in ('u','v'))}) read by the SQL parser.
     */
    public static QFilter of(String expr) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*(\\d+)\\s*(!=|<>|=)\\s*(\\d+)\\s*").matcher(expr);
        if (!m.matches()) {
            return kd.bos.host.WhereText.toFilter(expr);
        }
        boolean met = m.group(1).equals(m.group(3)) == "=".equals(m.group(2));
        return new QFilter("1", "=", met ? 1 : 0);
    }

    public static QFilter of(String property, String cp, Object... values) {
        return new QFilter(property, cp, values.length == 1 ? values[0] : Arrays.asList(values));
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("AND", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("OR", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    /** Whether a row meets this filter: its own condition, then its nests in order. */
    public boolean test(DynamicObject row) {
        boolean result = "1".equals(property) ? String.valueOf(value).equals("1") : compare(values(row, property));
        for (QFilterNest nest : nests) {
            result = nest.isAnd() ? result && nest.getFilter().test(row) : result || nest.getFilter().test(row);
        }
        return result;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values at a dotted path; an entry on the way gives one value per row. */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        walk(row, path, out);
        return out;
    }

    private static void walk(Object o, String path, List<Object> out) {
        if (o instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) o) {
                walk(r, path, out);
            }
            return;
        }
        if (!(o instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) o;
        int dot = path.indexOf('.');
        if (obj.values().containsKey(path) || dot < 0) {
            Object v = obj.values().get(path);
            if (v == null && "id".equals(path)) {
                v = obj.getPkValue();
            }
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        walk(obj.values().get(path.substring(0, dot)), path.substring(dot + 1), out);
    }

    private boolean compare(List<Object> found) {
        if (found.isEmpty()) {
            found.add(null);
        }
        if (QCP.not_equals.equals(cp) || "<>".equals(cp) || QCP.not_in.equals(cp) || "not like".equals(cp)) {
            for (Object f : found) {
                if (compareOne(f, QCP.not_equals.equals(cp) || "<>".equals(cp) ? QCP.equals : QCP.not_in.equals(cp) ? QCP.in : QCP.like)) {
                    return false;
                }
            }
            return true;
        }
        for (Object f : found) {
            if (compareOne(f, cp)) {
                return true;
            }
        }
        return false;
    }

    private boolean compareOne(Object found, String op) {
        switch (op) {
            case QCP.is_null:
                return found == null || "".equals(found) || Long.valueOf(0).equals(found);
            case QCP.is_notnull:
                return !(found == null || "".equals(found) || Long.valueOf(0).equals(found));
            case QCP.in:
                for (Object v : asCollection(value)) {
                    if (same(found, v)) {
                        return true;
                    }
                }
                return false;
            case QCP.like:
            case QCP.ftlike:
                if (found == null || value == null) {
                    return false;
                }
                String pattern = value.toString().replace("%", ".*").replace("_", ".");
                return found.toString().matches("(?s)" + (value.toString().contains("%") ? pattern : ".*" + pattern + ".*"));
            case QCP.equals:
                return same(found, value);
            default:
                int c = order(found, value);
                if (c == Integer.MIN_VALUE) {
                    return false;
                }
                switch (op) {
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("compare type not supported: " + op);
                }
        }
    }

    private static Collection<?> asCollection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long x : (long[]) v) {
                l.add(x);
            }
            return l;
        }
        return Arrays.asList(v);
    }

    public static boolean same(Object a, Object b) {
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b || "".equals(a) && b == null;
        }
        int c = order(a, b);
        return c == Integer.MIN_VALUE ? a.toString().equals(b.toString()) : c == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object a, Object b) {
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equals(String.valueOf(b)) || ("1".equals(a.toString()) && Boolean.TRUE.equals(b)) ? 0 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof String || a instanceof String && b instanceof Date) {
            Date da = a instanceof Date ? (Date) a : kd.bos.host.WhereText.toDate((String) a);
            Date db = b instanceof Date ? (Date) b : kd.bos.host.WhereText.toDate((String) b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** A value as the host's filter text writes it: text quoted, a list in brackets. */
    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Collection || v instanceof Object[] || v instanceof long[]) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : asCollection(v)) {
                sb.append(sb.length() == 1 ? "" : ",").append(literal(o));
            }
            return sb.append(')').toString();
        }
        if (v instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "'";
        }
        if (v instanceof Number || v instanceof Boolean || v == null) {
            return String.valueOf(v);
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** The filter split at its AND nests (a filter with an OR nest stays whole). */
    public QFilter[] recombine() {
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return new QFilter[]{this};
            }
        }
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            parts.addAll(Arrays.asList(n.getFilter().recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public QFilter copy() {
        QFilter q = new QFilter(property, cp, value);
        q.nests.addAll(nests);
        return q;
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + literal(value)));
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** Turns this filter's own condition into one always met; its nests stay. */
    public void maskCurrent() {
        this.property = "1";
        this.cp = QCP.equals;
        this.value = 1;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }
}
