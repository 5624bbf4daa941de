/*
 * Snapshots an organization's tax base data for a period into history records, and reads the
 * stored JSON back. saveBaseDataHistory walks the keys in entryNameArr and loads the data for each
 * one. It serializes that data with SerializationUtils and wraps it, through createDynamicObject,
 * in a record whose type is the key. It then deletes the records with the same organization and
 * exact start and end dates, and saves the new ones. queryBaseDataHistory returns the JSON text of
 * one type for a date window.
 */
package kd.taxc.bdtaxr.common.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class BaseDataHistoryService {

    private static final String HISTORY_ENTRY = "tctb_history_record";

    /**
     * Field names on the history entity; organization, start date and end date together pick the
     * period snapshot that a save replaces.
     */
    private static final String ORG_ID = "orgid";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String TYPE = "type";
    private static final String RECORD_ENTITY = "entityname";

    /**
     * Field that holds the serialized JSON text of one key's data.
     */
    private static final String RECORD = "record_tag";

    /**
     * Callers pass these keys as the type to queryBaseDataHistory; they equal the names
     * saveBaseDataHistory writes into the type field.
     */
    public static final String TAXINFO_KEY = "tctb_tax_main";
    public static final String SUMMARYSCHEME_KEY = "tctb_org_group_latest";
    public static final String TAXRULE_KEY = "tcvat_rule";

    /**
     * This order sets the order in which records are built and saved; each name is both the entity
     * read and the type tag written.
     */
    private static final String[] entryNameArr = {"tctb_tax_main", "tctb_org_group_latest", "tcvat_rule"};

    /**
     * 获取相关基础数据并保存至历史表中
     */
    public static boolean saveBaseDataHistory(long orgid, Date startDate, Date endDate) {
        // Returns true on every path that finishes; nothing here catches a failing load, delete or
        // save and turns it into false.
        List<DynamicObject> list = new ArrayList<>();
        for (int i = 0; i < entryNameArr.length; i++) {
            if ("tcvat_rule".equals(entryNameArr[i])) {

                // Rules come back grouped by RuleTypeEnum and the whole map is serialized, so a
                // record for this key is added even when no rules are found.
                Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(orgid, RuleTypeEnum.ALL, null, "nssb");

                String jsonStr = SerializationUtils.toJsonString(rules);

                list.add(createDynamicObject(orgid, startDate, endDate, entryNameArr[i], jsonStr));
            } else if ("tctb_org_group_latest".equals(entryNameArr[i])) {
                // Loads only the ids of rows with taxtype "zzs", then reloads those ids with the
                // entity's full type so the JSON holds more than the id; no match leaves cList
                // empty and writes no record for this key.
                DynamicObject[] collect = BusinessDataServiceHelper.load("tctb_org_group_latest", "id", new QFilter[]{
                        new QFilter("taxtype", "=", "zzs")});
                List<DynamicObject> cList = new ArrayList<>();
                if (collect != null && collect.length != 0) {
                    Object[] ids = Arrays.stream(collect).map(d -> {
                        return d.getLong("id");
                    }).toArray();
                    DynamicObject[] datas = BusinessDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("tctb_org_group_latest"));
                    cList.addAll(Arrays.asList(datas));
                }
                // 判断集合是否为空
                if (!cList.isEmpty()) {
                    String jsonStr = SerializationUtils.toJsonString(cList);
                    list.add(createDynamicObject(orgid, startDate, endDate, entryNameArr[i], jsonStr));
                }
            } else if ("tctb_tax_main".equals(entryNameArr[i])) {
                // Picks this organization's row with taxationsys 1, fetching only its id, then
                // loads the whole object by that id; no match writes no record for this key.
                QFilter q = new QFilter("orgid", "=", orgid);
                QFilter q1 = new QFilter("taxationsys", "=", 1L);
                DynamicObject pkObj = BusinessDataServiceHelper.loadSingle(entryNameArr[i], "id", new QFilter[]{q, q1});
                if (pkObj != null) {
                    List<DynamicObject> infoList = new ArrayList<>();
                    DynamicObject dObj = BusinessDataServiceHelper.loadSingle(pkObj.getLong("id"), entryNameArr[i]);
                    infoList.add(dObj);
                    // Wrapped in a one-element list, so this key's JSON has the same list shape as
                    // the group key's.
                    String jsonStr = SerializationUtils.toJsonString(infoList);
                    list.add(createDynamicObject(orgid, startDate, endDate, entryNameArr[i], jsonStr));
                }
            }
        }
        // 判断集合是否为空
        if (list.size() == 0) {
            return true;
        }
        DynamicObject[] dArr = new DynamicObject[list.size()];
        dArr = list.toArray(dArr);
        // Runs only once at least one record is built, and before the save, so a rerun for the
        // same organization and exact dates replaces the old snapshot instead of adding to it; it
        // removes every type for that period, even a key that built no record this time.
        DeleteServiceHelper.delete(HISTORY_ENTRY, new QFilter[]{
                new QFilter(ORG_ID, "=", String.valueOf(orgid))
                        .and(START_DATE, "=", startDate).and(END_DATE, "=", endDate)
        });
        SaveServiceHelper.save(dArr);
        return true;

    }

    /**
     * 根据不同的数据标签获取历史数据
     */
    public static String queryBaseDataHistory(long orgid, String type, Date startDate, Date endDate) {
        // A row matches only when its stored period lies inside the window: its start on or after
        // DateUtils.getDayFirst of startDate, and its end on or before DateUtils.getDayLast of
        // endDate.
        QFilter q = new QFilter(ORG_ID, "=", String.valueOf(orgid))
                .and(TYPE, "=", type)
                .and(START_DATE, ">=", DateUtils.getDayFirst(startDate))
                .and(END_DATE, "<=", DateUtils.getDayLast(endDate));
        DynamicObject dobj = BusinessDataServiceHelper.loadSingle(HISTORY_ENTRY, RECORD + "," + RECORD_ENTITY
                , new QFilter[]{q});
        // An empty string, not null, is returned when no row matches.
        String record = "";
        if (dobj != null) {
            record = dobj.getString(RECORD);
        }
        return record;
    }

    /**
     * 构建新对象
     *
     * @param orgId     组织
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param type      类型
     * @param record    存储数据
     */
    public static DynamicObject createDynamicObject(long orgId, Date startDate, Date endDate, String type, String record) {
        // Builds the record in memory only; saveBaseDataHistory saves the records it collects, and
        // any other caller must persist it itself.
        DynamicObject historyRecord = BusinessDataServiceHelper.newDynamicObject(HISTORY_ENTRY);
        //记录组织
        historyRecord.set(ORG_ID, orgId);
        //开始时间
        historyRecord.set(START_DATE, startDate);
        //结束时间
        historyRecord.set(END_DATE, endDate);
        //存储数据的标记
        historyRecord.set(TYPE, type);
        //存储数据JSON
        historyRecord.set(RECORD, record);

        return historyRecord;
    }
}
