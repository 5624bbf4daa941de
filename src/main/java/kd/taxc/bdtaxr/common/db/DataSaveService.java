/*
 * Turns flat declaration data keyed as entity#row#field into rows per table and writes them.
 * toTables groups the keys into new rows and toValue turns date-shaped strings into dates. save
 * writes the main row first, so its id can be stamped as sbbid on the other tables' rows before
 * those tables are cleared and re-inserted. The mapToTable overloads differ in the data they build
 * from, the main table they use and the tables they replace. updatePrepayBill separately links
 * prepayment bills to a saved declaration.
 */
package kd.taxc.bdtaxr.common.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报表数据（实体#行号#字段 到值）与数据表之间的转换与保存。
 * 主表行以 id 为主键，其余表的行以 sbbid 挂在主表上。
 */
public class DataSaveService {

    /**
     * Main table for declarations; the id in its row 1 becomes the sbbid of every other table's
     * rows.
     */
    private static final String DECLARE_MAIN = "tcvat_nsrxx";
    /**
     * Main table chosen instead of DECLARE_MAIN only by the templateId overload, under the
     * condition given there.
     */
    private static final String DRAWBACK_MAIN = "tcetr_declare_main";
    /**
     * Both patterns are used with matches(), so the whole value must fit: a bare yyyy-MM-dd
     * matches here, and a value with a trailing time matches only DATE_TIME.
     */
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern DATE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    /**
     * Template types for which updatePrepayBill does anything; any other type returns at once.
     */
    private static final List<String> PREPAY_TYPES = Arrays.asList("zzsybnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg");

    /**
     * 把数据拼成各表的行（旧值打底、新值覆盖），不保存
     *
     * @param mainEntity 主表
     * @param newData    新值
     * @param oldData    旧值
     * @return 表名到行
     */
    public static Map<String, DynamicObjectCollection> mapToTable(String mainEntity, Map<String, String> newData, Map<String, String> oldData) {
        // Old values go in first, so a key present in both maps takes the new value; either map
        // may be null, and both null yields no tables.
        Map<String, String> data = new HashMap<>();
        if (oldData != null) {
            data.putAll(oldData);
        }
        if (newData != null) {
            data.putAll(newData);
        }
        return toTables(mainEntity, data);
    }

    /**
     * 保存申报表：主表按 id 更新（表头字段保留），模板中的其他表按 sbbid 先删后插
     *
     * @param mainEntity 主表
     * @param newData    新值
     * @param oldData    旧值（数据库数据）
     * @param metaMap    模板用到的表
     * @return 表名到保存的行
     */
    public static Map<String, DynamicObjectCollection> mapToTable(String mainEntity, Map<String, String> newData, Map<String, String> oldData, Map<String, String> metaMap) {
        Map<String, DynamicObjectCollection> tables = mapToTable(mainEntity, newData, oldData);
        if (metaMap != null) {
            // Tables the template does not use are dropped, so they are neither returned nor
            // saved; the main table is always kept.
            tables.keySet().removeIf(table -> !mainEntity.equals(table) && !metaMap.containsKey(table));
        }
        // Every table in metaMap is replaced, even one with no rows in the data: its stored rows
        // for this sbbid are deleted and nothing is inserted. Without metaMap only the tables
        // found in the data are replaced.
        save(mainEntity, tables, metaMap == null ? tables.keySet() : metaMap.keySet());
        return tables;
    }

    /**
     * 保存一张单据的数据（主表为 entryName）
     */
    public static Map<String, DynamicObjectCollection> mapToTable(String entryName, Map<String, String> data) {
        // entryName serves as the main table and as the source of sbbid; every table found in the
        // data is replaced.
        Map<String, DynamicObjectCollection> tables = toTables(entryName, data);
        save(entryName, tables, tables.keySet());
        return tables;
    }

    /**
     * 保存按模板导入的申报表数据（主表为数据里带 id 的申报主表）
     */
    public static Map<String, DynamicObjectCollection> mapToTable(long templateId, Map<String, String> data) {
        // DRAWBACK_MAIN is used only when the data has its row 1 id and lacks the DECLARE_MAIN
        // one; with both ids or neither, DECLARE_MAIN is used.
        String mainEntity = data.containsKey(DRAWBACK_MAIN + "#1#id") && !data.containsKey(DECLARE_MAIN + "#1#id") ? DRAWBACK_MAIN : DECLARE_MAIN;
        Map<String, DynamicObjectCollection> tables = toTables(mainEntity, data);
        DynamicObjectCollection main = tables.get(mainEntity);
        // templateid is filled only when the main row has none, and it is stored as a string; a
        // main table without rows gets nothing.
        if (main != null && !main.isEmpty() && main.get(0).get("templateid") == null) {
            main.get(0).set("templateid", String.valueOf(templateId));
        }
        save(mainEntity, tables, tables.keySet());
        return tables;
    }

    /**
     * 一般纳税人申报表保存后，本期抵减的预缴单挂到该申报表上
     */
    public static void updatePrepayBill(DeclareRequestModel requestModel) {
        // A null request, or a template type outside PREPAY_TYPES, leaves the bills untouched.
        if (requestModel == null || !PREPAY_TYPES.contains(requestModel.getTemplateType())) {
            return;
        }
        // Selects the org's bills with deductionperiod 0 whose period lies inside the request
        // period: they start on or after skssqq and end on or before skssqz.
        QFilter filter = new QFilter("org", "=", requestModel.getOrgId())
                .and(new QFilter("deductionperiod", "=", "0"))
                .and(new QFilter("skssqq", ">=", DateUtils.stringToDate(requestModel.getSkssqq())))
                .and(new QFilter("skssqz", "<=", DateUtils.stringToDate(requestModel.getSkssqz())));
        DynamicObject[] bills = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "id,sssbbid", new QFilter[]{filter});
        for (DynamicObject bill : bills) {
            // Each matching bill is pointed at this declaration id, replacing any earlier sssbbid.
            bill.set("sssbbid", String.valueOf(requestModel.getId()));
        }
        // The update call is skipped when no bill matched.
        if (bills.length > 0) {
            SaveServiceHelper.update(bills);
        }
    }

    /**
     * Keys not shaped as table#digits#field are ignored. For example, "tcvat_nsrxx#1#id" gives
     * table tcvat_nsrxx, row 1, field id, while "a#b" or "t#x#f" are skipped. Each table's rows
     * sit in a TreeMap, so they come out in numeric order, with row 2 before row 10.
     */
    private static Map<String, DynamicObjectCollection> toTables(String mainEntity, Map<String, String> data) {
        // 表名 -> 行号 -> 行
        Map<String, Map<Integer, DynamicObject>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String[] key = entry.getKey().split("#");
            if (key.length != 3 || !key[1].matches("\\d+")) {
                continue;
            }
            // Row numbers "1" and "01" share one row, and its ewblxh is the string seen first. A
            // row number too long for int makes Integer.parseInt throw NumberFormatException.
            DynamicObject row = rows.computeIfAbsent(key[0], k -> new TreeMap<>())
                    .computeIfAbsent(Integer.parseInt(key[1]), k -> newRow(key[0], key[1]));
            row.set(key[2], toValue(entry.getValue()));
        }
        // A non-main row gets the main id as sbbid only when the data has that id and the row has
        // none of its own; otherwise save fills it later.
        String sbbid = data.get(mainEntity + "#1#id");
        Map<String, DynamicObjectCollection> tables = new LinkedHashMap<>();
        rows.forEach((table, tableRows) -> {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (DynamicObject row : tableRows.values()) {
                if (!table.equals(mainEntity) && sbbid != null && row.get("sbbid") == null) {
                    row.set("sbbid", sbbid);
                }
                collection.add(row);
            }
            tables.put(table, collection);
        });
        return tables;
    }

    private static DynamicObject newRow(String table, String ewblxh) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(table);
        row.set("ewblxh", ewblxh);
        return row;
    }

    /**
     * A null value stays null. A yyyy-MM-dd string becomes a Date through the default parse, and
     * one with HH:mm:ss appended goes through the explicit pattern. Anything else, such as
     * "12.50", stays a string.
     */
    private static Object toValue(String value) {
        if (value == null) {
            return null;
        }
        if (DATE_TIME.matcher(value).matches()) {
            return DateUtils.stringToDate(value, "yyyy-MM-dd HH:mm:ss");
        }
        if (DATE.matcher(value).matches()) {
            return DateUtils.stringToDate(value);
        }
        return value;
    }

    /**
     * The main row is written before the other tables because a new main row gets the id used as
     * sbbid only on saving. Without main rows sbbid stays null, so nothing is deleted and other
     * rows are inserted with whatever sbbid they already carry.
     */
    private static void save(String mainEntity, Map<String, DynamicObjectCollection> tables, Iterable<String> replaceTables) {
        DynamicObjectCollection mainRows = tables.get(mainEntity);
        String sbbid = null;
        if (mainRows != null && !mainRows.isEmpty()) {
            DynamicObject main = mainRows.get(0);
            sbbid = main.getString("id");
            DynamicObject saved = sbbid == null ? null : BusinessDataServiceHelper.loadSingle(sbbid, mainEntity);
            if (saved != null) {
                // When a stored row with this id exists, the incoming values are set onto it and
                // the stored row is saved, so stored fields absent from the data keep their
                // values.
                main.values().forEach(saved::set);
                SaveServiceHelper.save(new DynamicObject[]{saved});
            } else {
                SaveServiceHelper.save(new DynamicObject[]{main});
                // The id is read again after saving because a new row's id can be assigned by the
                // save.
                sbbid = main.getString("id");
            }
        }
        for (String table : replaceTables) {
            if (table.equals(mainEntity)) {
                continue;
            }
            if (sbbid != null) {
                // Delete-then-insert: all of this table's rows for the declaration are removed
                // first, so rows dropped from the data do not survive.
                DeleteServiceHelper.delete(table, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
            }
            DynamicObjectCollection tableRows = tables.get(table);
            if (tableRows != null && !tableRows.isEmpty()) {
                for (DynamicObject row : tableRows) {
                    // A row keeps the sbbid it already carries; only rows without one take the
                    // main id.
                    if (sbbid != null && row.get("sbbid") == null) {
                        row.set("sbbid", sbbid);
                    }
                }
                SaveServiceHelper.save(tableRows.toArray(new DynamicObject[0]));
            }
        }
    }
}
