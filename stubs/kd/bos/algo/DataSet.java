// Stand-in for the Kingdee platform's algo DataSet: rows in memory with the operations the project calls.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    DataSet copy();

    /** Rows meeting an expression such as {@code a = "x" and b in (1,2)}; fields by name, text quoted. */
    DataSet filter(String expr);

    /** As {@link #filter(String)}, with named parameters written {@code @name} in the expression. */
    DataSet filter(String expr, Map<String, Object> params);

    boolean isEmpty();

    /** Whether a row is left to read (the rows are read once, in order). */
    @Override
    boolean hasNext();

    @Override
    Row next();

    /** The rows of {@code select expr [as name], ...} over this DataSet's fields (sum, count and the like aggregate). */
    DataSet executeSql(String selectSql);

    /** Rows meeting a where expression; a bare word that names a parameter stands for its value. */
    DataSet where(String expr, Map<String, Object> params);

    DataSet where(String expr);

    JoinDataSet join(DataSet other, JoinType joinType);

    /** Groups the rows by the fields; the aggregates come from the GroupbyDataSet. */
    GroupbyDataSet groupBy(String[] fields);

    /** Rows sorted by fields such as "amount desc". */
    DataSet orderBy(String[] fields);

    /** The number of rows with a value in the field (different values only when distinct). */
    int count(String field, boolean distinct);

    @Override
    void close();
}
