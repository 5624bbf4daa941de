// Part of the stand-in host (not a Kingdee class): the in-memory store behind the ORM stand-ins,
// entity number to rows, with the select-string reading that queries use and work waiting for a row's next save.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Map<String, Runnable> NEXT_SAVE = new LinkedHashMap<>();
    private static final Pattern AGGREGATE = Pattern.compile("(?i)(sum|count|max|min)\\((.+)\\)");

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        NEXT_SAVE.clear();
        Metadata.clear();
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** An entity's rows; an entity declared to inherit another (metadata "inherits") shares that one's rows. */
    public static synchronized List<DynamicObject> rows(String entity) {
        String base = Metadata.inherits(entity);
        return TABLES.computeIfAbsent(base != null ? base : entity, k -> new ArrayList<>());
    }

    public static synchronized Map<String, List<DynamicObject>> tables() {
        return TABLES;
    }

    /** Inserts or replaces a row by its id (a missing id is given one); returns the stored row. */
    public static synchronized DynamicObject save(String entity, DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id) || "".equals(id) || "0".equals(id.toString())) {
            obj.set("id", nextId());
        }
        assignEntryIds(obj);
        List<DynamicObject> rows = rows(entity);
        DynamicObject copy = copy(obj);
        for (int i = 0; i < rows.size(); i++) {
            if (same(rows.get(i).getPkValue(), obj.getPkValue())) {
                rows.set(i, copy);
                return saved(entity, copy);
            }
        }
        rows.add(copy);
        return saved(entity, copy);
    }

    private static DynamicObject saved(String entity, DynamicObject row) {
        Runnable next = NEXT_SAVE.remove(entity + "#" + row.getPkValue());
        if (next != null) {
            next.run();
        }
        return row;
    }

    /** Work done once the row of that entity and id is next saved (another app's service that follows its caller's save). */
    public static synchronized void onNextSave(String entity, Object id, Runnable work) {
        NEXT_SAVE.put(entity + "#" + id, work);
    }

    private static void assignEntryIds(DynamicObject obj) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getPkValue() == null) {
                        row.set("id", nextId());
                    }
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter... filters) {
        List<DynamicObject> rows = rows(entity);
        int before = rows.size();
        rows.removeIf(r -> QFilter.testAll(r, filters));
        return before - rows.size();
    }

    public static synchronized DynamicObject byId(String entity, Object id) {
        for (DynamicObject r : rows(entity)) {
            if (same(r.getPkValue(), id)) {
                return r;
            }
        }
        return null;
    }

    public static boolean same(Object a, Object b) {
        return a != null && b != null && a.toString().equals(b.toString());
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            if (QFilter.testAll(r, filters) && oneEntryRowMeetsAll(r, filters)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Filters on two or more fields of one entry hold on one row of it, as the ORM joins the entry's rows. */
    private static boolean oneEntryRowMeetsAll(DynamicObject row, QFilter... filters) {
        List<String> entries = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            entryFields(row, f, entries);
        }
        if (entries.size() < 2 || entries.stream().distinct().count() > 1) {
            return true;
        }
        DynamicObjectCollection entryRows = row.getDynamicObjectCollection(entries.get(0));
        return entryRows.isEmpty() || entryRows.stream().anyMatch(e -> QFilter.testAll(withOneEntryRow(row, entries.get(0), e), filters));
    }

    private static void entryFields(DynamicObject row, QFilter f, List<String> entries) {
        if (f == null) {
            return;
        }
        String head = f.getProperty() == null ? "" : f.getProperty().split("\\.")[0];
        if (row.values().get(head) instanceof DynamicObjectCollection) {
            entries.add(head);
        }
        f.getNests(true).forEach(n -> entryFields(row, n.getFilter(), entries));
    }

    /** Copies an object deep through its entries; references stay shared snapshots. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(new DynamicObjectType(src.getDynamicObjectType().getName()));
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copy(r));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            dst.set(e.getKey(), v);
        }
        return dst;
    }

    /**
     * Rows of a query: the select string picks fields ("a, org.number as num"); a field through an
     * entry gives one row per entry row; sum/count/max/min(field) as alias gives one row per group of the other fields.
     */
    public static DynamicObjectCollection select(String entity, String selectFields, List<DynamicObject> found) {
        return select(entity, selectFields, found, null);
    }

    /** As above; when an entry is expanded, only its rows that meet the filters give rows. */
    public static DynamicObjectCollection select(String entity, String selectFields, List<DynamicObject> found, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        List<String[]> fields = new ArrayList<>();
        Map<String, String> aggregates = new LinkedHashMap<>();
        for (String[] f : parseSelect(selectFields)) {
            Matcher m = AGGREGATE.matcher(f[0]);
            if (m.matches()) {
                aggregates.put(f[1], m.group(1).toLowerCase());
                f = new String[]{m.group(2).trim(), f[1]};
            }
            fields.add(f);
        }
        for (DynamicObject row : found) {
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                String head = dot > 0 ? f[0].substring(0, dot) : f[0];
                if (row.values().get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                    break;
                }
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(row.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : entryRows) {
                if (entry != null && !QFilter.testAll(withOneEntryRow(row, entry, entryRow), filters)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(type);
                if (fields.isEmpty()) {
                    row.values().forEach(out::set);
                }
                for (String[] f : fields) {
                    Object v;
                    if (entry != null && (f[0].equals(entry) || f[0].startsWith(entry + "."))) {
                        v = f[0].equals(entry) ? entryRow.getPkValue() : path(entryRow, f[0].substring(entry.length() + 1));
                    } else {
                        v = path(row, f[0]);
                    }
                    out.set(f[1], v);
                }
                result.add(out);
            }
        }
        return aggregates.isEmpty() ? result : aggregate(type, fields, aggregates, result);
    }

    /** One row per group of the non-aggregate fields' values (one row in all when there are none). */
    private static DynamicObjectCollection aggregate(DynamicObjectType type, List<String[]> fields, Map<String, String> aggregates,
                                                     DynamicObjectCollection rows) {
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            fields.stream().filter(f -> !aggregates.containsKey(f[1])).forEach(f -> key.add(row.get(f[1])));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        if (groups.isEmpty() && aggregates.size() == fields.size()) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject out = new DynamicObject(type);
            for (String[] f : fields) {
                List<Object> values = new ArrayList<>();
                group.stream().map(r -> r.get(f[1])).filter(v -> v != null).forEach(values::add);
                String fn = aggregates.get(f[1]);
                Object v;
                if (fn == null) {
                    v = group.get(0).get(f[1]);
                } else if ("count".equals(fn)) {
                    v = (long) values.size();
                } else if ("sum".equals(fn)) {
                    v = values.stream().map(x -> new BigDecimal(x.toString())).reduce(BigDecimal::add).orElse(null);
                } else {
                    Comparator<Object> order = Store::compare;
                    v = values.stream().max("max".equals(fn) ? order : order.reversed()).orElse(null);
                }
                out.set(f[1], v);
            }
            result.add(out);
        }
        return result;
    }

    /** Orders two values: numbers by value, values of one comparable class by it, others by their text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            return new BigDecimal(x.toString()).compareTo(new BigDecimal(y.toString()));
        }
        return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
    }

    private static DynamicObject withOneEntryRow(DynamicObject row, String entry, DynamicObject entryRow) {
        DynamicObject one = new DynamicObject(new DynamicObjectType(row.getDynamicObjectType().getName()));
        row.values().forEach((k, v) -> one.set(k, entry.equals(k) ? null : v));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(copy(entryRow));
        one.set(entry, rows);
        return one;
    }

    private static Object path(DynamicObject row, String path) {
        List<Object> v = QFilter.values(row, path);
        Object direct = row.get(path);
        if (direct instanceof DynamicObject && path.indexOf('.') < 0) {
            return ((DynamicObject) direct).getPkValue();
        }
        return v.isEmpty() ? null : v.get(0);
    }

    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || "*".equals(selectFields.trim())) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String[] words = p.split("\\s+");
            String name = words[0];
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2] : (words.length == 2 ? words[1] : name);
            fields.add(new String[]{name, alias});
        }
        return fields;
    }
}
