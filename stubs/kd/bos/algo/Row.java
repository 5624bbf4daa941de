// Stand-in for the Kingdee platform's algo Row: one row of a DataSet, values by field name or index.
package kd.bos.algo;

public interface Row {

    Object get(int index);

    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    default java.math.BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof java.math.BigDecimal ? (java.math.BigDecimal) v : new java.math.BigDecimal(v.toString());
    }
}
