// Part of the stand-in host (not a Kingdee class): replacement for the tpo app's TpoYbnsrService, answering from the
// store: general-taxpayer declarations (tcvat_nsrxx) created, found (also the previous period's) and deleted; org info from this project's helper.
package kd.bos.host.service.tpo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TpoYbnsrService {

    private static final String TCVAT_NSRXX = "tcvat_nsrxx";
    /** Keys of the main data name the main table's only row: tcvat_nsrxx#1#field. */
    private static final String MAIN_ROW = TCVAT_NSRXX + YbnsrServiceHelper.SPLITSTRING + "1";
    private static final long TAXATIONSYS_CHN = 1L;

    /** The declaration's main data (tcvat_nsrxx#1#field to value); a new declaration (isCreate) is saved too. */
    public TaxResult<Map<String, String>> createYbnsr(String id, String billNo, String type, String orgId, String startData,
                                                     String endData, boolean isCreate, Map<String, Object> extendParams, Long templateId) {
        Map<String, String> map = new HashMap<>(YbnsrServiceHelper.getOrgInfoById(Long.parseLong(orgId), TAXATIONSYS_CHN, MAIN_ROW, extendParams));
        map.putAll(YbnsrServiceHelper.getAdditionalInfo(MAIN_ROW, isCreate));
        String sbbid = id == null || id.isEmpty() || "0".equals(id) ? String.valueOf(Store.nextId()) : id;
        put(map, "id", sbbid);
        put(map, "billno", billNo);
        put(map, "type", type);
        put(map, "org", orgId);
        put(map, "skssqq", startData);
        put(map, "skssqz", endData);
        put(map, "templateid", templateId == null ? null : templateId.toString());
        if (isCreate) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(TCVAT_NSRXX));
            String prefix = MAIN_ROW + YbnsrServiceHelper.SPLITSTRING;
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    String field = e.getKey().substring(prefix.length());
                    row.set(field, value(field, e.getValue()));
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        return new TaxResult<>(map);
    }

    public TaxResult<Map<String, String>> getOrgInfoById(Long orgId, String mainTable) {
        return new TaxResult<>(YbnsrServiceHelper.getOrgInfoById(orgId, TAXATIONSYS_CHN, mainTable));
    }

    /** The id of the declaration, null when there is none. */
    public TaxResult<Object> queryYbnsrWithId(String sbbid) {
        DynamicObject row = Store.byId(TCVAT_NSRXX, sbbid);
        return new TaxResult<>(row == null ? null : row.getPkValue());
    }

    /** The id of the org's declaration of a type for a period (extendParams: more field conditions). */
    public TaxResult<Object> queryYbnsrWithEx(String orgId, String type, String startData, String endData, Map<String, Object> extendParams) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId)).and("type", "=", type)
                .and("skssqq", "=", DateUtils.stringToDate(startData)).and("skssqz", "=", DateUtils.stringToDate(endData));
        if (extendParams != null) {
            extendParams.forEach((k, v) -> filter.and(k, "=", v));
        }
        DynamicObject row = QueryServiceHelper.queryOne(TCVAT_NSRXX, "id", new QFilter[]{filter});
        return new TaxResult<>(row == null ? null : row.getPkValue());
    }

    /** The declaration of the period moved by month months (month negative: earlier), or (dateRange) within the period. */
    public TaxResult<Object> queryYbnsr(String orgId, String type, String startData, String endData, int month, boolean dateRange,
                                        Map<String, Object> extendParams) {
        java.util.Date start = DateUtils.addMonth(DateUtils.stringToDate(startData), month);
        java.util.Date end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endData), month));
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId)).and("type", "=", type);
        if (dateRange) {
            filter.and("skssqq", ">=", start).and("skssqz", "<=", end);
        } else {
            filter.and("skssqq", "=", start).and("skssqz", "=", DateUtils.getDayFirst(end));
        }
        if (extendParams != null) {
            extendParams.forEach((k, v) -> filter.and(k, "=", v));
        }
        DynamicObject row = QueryServiceHelper.queryOne(TCVAT_NSRXX, "id", new QFilter[]{filter});
        return new TaxResult<>(row == null ? null : row.getPkValue());
    }

    /** The id of the declaration month months earlier (month negative), "0" when there is none. */
    public TaxResult<String> queryYbnsrPre(String orgId, String type, String startData, String endData, int month) {
        Object id = queryYbnsr(orgId, type, startData, endData, month, false, null).getData();
        return new TaxResult<>(id == null ? "0" : id.toString());
    }

    public TaxResult<String> queryYbnsrPreMonth(String orgId, String type, String startData, String endData) {
        return queryYbnsrPre(orgId, type, startData, endData, -1);
    }

    /** The id of the declaration whose period holds the day one month before the date, "0" when there is none. */
    public TaxResult<String> queryYbnsrPreByDatePoint(String orgId, String type, String startData) {
        java.util.Date point = DateUtils.addMonth(DateUtils.stringToDate(startData), -1);
        DynamicObject row = QueryServiceHelper.queryOne(TCVAT_NSRXX, "id", new QFilter[]{new QFilter("org", "=", Long.parseLong(orgId))
                .and("type", "=", type).and("skssqq", "<=", point).and("skssqz", ">=", point)});
        return new TaxResult<>(row == null ? "0" : row.getPkValue().toString());
    }

    /**
     * Deletes the declaration and its rows (sbbid) in the other tables of its template type (tpo_template_type, by
     * id or number, entry entryentity with entityid).
     */
    public TaxResult<Boolean> deleteYbnsrTableById(String sbbid) {
        DynamicObject declare = Store.byId(TCVAT_NSRXX, sbbid);
        if (declare == null) {
            return new TaxResult<>(Boolean.FALSE);
        }
        for (DynamicObject type : Store.rows("tpo_template_type")) {
            if (Store.same(type.getPkValue(), declare.get("type")) || Store.same(type.get("number"), declare.get("type"))) {
                for (DynamicObject table : type.getDynamicObjectCollection("entryentity")) {
                    if (!TCVAT_NSRXX.equals(table.getString("entityid"))) {
                        Store.delete(table.getString("entityid"), new QFilter("sbbid", "=", sbbid));
                    }
                }
            }
        }
        Store.delete(TCVAT_NSRXX, new QFilter("id", "=", Long.parseLong(sbbid)));
        return new TaxResult<>(Boolean.TRUE);
    }

    /** The ids of a declaration's rows in each table of the template: a main row by its id, the others by sbbid. */
    public TaxResult<Map<String, List<Object>>> queryYbnsrTable(String sbbid, Map<String, String> tableMap) {
        Map<String, List<Object>> ids = new HashMap<>();
        for (String entity : tableMap.keySet()) {
            // a main table (tcvat_nsrxx, tcetr_declare_main, ...) holds the declaration's own row, the others carry its id
            QFilter filter = new QFilter("sbbid", "=", sbbid).or(new QFilter("id", "=", sbbid));
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : Store.find(entity, filter)) {
                pks.add(row.getPkValue());
            }
            ids.put(entity, pks);
        }
        return new TaxResult<>(ids);
    }

    /** Clears a declaration's report rows (all but its main row) before it is filled again. */
    public TaxResult<Boolean> resetYbnsrTable(String sbbid, String templateId) {
        for (String entity : Store.tables().keySet().toArray(new String[0])) {
            if (!TCVAT_NSRXX.equals(entity)) {
                Store.delete(entity, new QFilter("sbbid", "=", sbbid));
            }
        }
        return new TaxResult<>(Boolean.TRUE);
    }

    private static void put(Map<String, String> map, String field, String value) {
        if (value != null) {
            map.put(MAIN_ROW + YbnsrServiceHelper.SPLITSTRING + field, value);
        }
    }

    private static Object value(String field, String text) {
        switch (field) {
            case "id":
                return Long.parseLong(text);
            case "org":
                DynamicObject org = Store.byId("bos_org", text);
                return org != null ? org : Long.parseLong(text);
            case "skssqq":
            case "skssqz":
                return DateUtils.stringToDate(text);
            default:
                return text;
        }
    }
}
