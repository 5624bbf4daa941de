// Stand-in for the Kingdee platform's algo DataType: the type of a DataSet field.
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType LongType = new kd.bos.algo.datatype.NumericType("Long", "BIGINT");
    public static final DataType IntegerType = new kd.bos.algo.datatype.NumericType("Integer", "INT");
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.NumericType("BigDecimal", "DECIMAL(38,10)");
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType TimestampType = new DataType("Timestamp", "TIMESTAMP");

    private final String name;
    private final String sqlType;

    protected DataType(String name, String sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }

    public String getName() {
        return name;
    }

    /** The column type the in-memory evaluation uses. */
    public String getSqlType() {
        return sqlType;
    }

    /** The type of a Java value. */
    public static DataType of(Object value) {
        if (value instanceof java.math.BigDecimal || value instanceof Double || value instanceof Float) {
            return BigDecimalType;
        }
        if (value instanceof Integer || value instanceof Short) {
            return IntegerType;
        }
        if (value instanceof Number) {
            return LongType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof java.util.Date) {
            return TimestampType;
        }
        return StringType;
    }

    @Override
    public String toString() {
        return name;
    }
}
