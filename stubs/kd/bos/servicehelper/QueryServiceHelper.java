// Stand-in for the Kingdee platform's QueryServiceHelper: plain-row queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = sorted(Store.find(entity, filters), orderBy);
        if (top >= 0 && found.size() > top) {
            found = found.subList(0, top);
        }
        DynamicObjectCollection rows = Store.select(entity, selectFields, found, filters);
        if (orderBy != null && !rows.isEmpty() && selectedAll(rows.get(0), orderBy)) {
            // rows through an entry are ordered by the entry's values too
            List<DynamicObject> ordered = sorted(rows, orderBy);
            rows.clear();
            rows.addAll(ordered);
        }
        return rows;
    }

    private static boolean selectedAll(DynamicObject row, String orderBy) {
        for (String part : orderBy.split(",")) {
            if (!part.trim().isEmpty() && !row.values().containsKey(part.trim().split("\\s+")[0])) {
                return false;
            }
        }
        return true;
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    /** The query's rows as an algo DataSet; a column's type follows its first value. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, orderBy);
        List<String[]> fields = Store.parseSelect(selectFields);
        String[] names = new String[fields.size()];
        DataType[] types = new DataType[fields.size()];
        boolean[] typed = new boolean[fields.size()];
        List<Object[]> values = new ArrayList<>();
        // A column that is null in every row keeps StringType, whereas the platform takes column
        // types from the entity's field metadata.
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
            types[i] = DataType.StringType;
        }
        for (DynamicObject row : rows) {
            Object[] v = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                v[i] = row.get(names[i]);
                if (v[i] != null && !typed[i]) {
                    types[i] = DataType.of(v[i]);
                    typed[i] = true;
                }
            }
            values.add(v);
        }
        return Algo.create(algoKey).createDataSet(values, RowMetaFactory.createRowMeta(names, types));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.find(entity, filters).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.byId(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : sorted(Store.find(entity, filters), orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(r.getPkValue());
        }
        return ids;
    }

    /** Sorts by an order string such as "skssqq desc, id". */
    public static List<DynamicObject> sorted(List<DynamicObject> rows, String orderBy) {
        List<DynamicObject> list = new ArrayList<>(rows);
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return list;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            String field = w[0];
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> c = (a, b) -> compare(QFilter.values(a, field), QFilter.values(b, field));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
        return list;
    }

    private static int compare(List<Object> a, List<Object> b) {
        Object x = a.isEmpty() ? null : a.get(0);
        Object y = b.isEmpty() ? null : b.get(0);
        if (x == null || y == null) {
            return x == y ? 0 : (x == null ? -1 : 1);
        }
        return Store.compare(x, y);
    }
}
