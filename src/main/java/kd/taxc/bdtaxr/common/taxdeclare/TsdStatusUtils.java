/*
 * Keeps one accrual-draft status record for each combination of template type, organization,
 * period start, period end and draft purpose. Every method finds that record through
 * buildQFilters, which parses the dates as yyyy-MM-dd. createStatus inserts a record only when
 * none matches, getStatus and updateStatus read the matching record, and delete removes every
 * match. Creating or deleting a record passes it to AccrualMQSender so listeners learn of the
 * change, while a status update saves without sending any message.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.taxdeclare.draft.DraftConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 计提底稿（草稿作用 sjjt）的状态：底稿单据为 tpo_declare_main_tsd，所属期字段为 skssqq/skssqz；
 * 与 StatusUtils 的纳税申报底稿（tctb_draft_main）对应，底稿变化发计提列表消息（AccrualMQSender）
 */
public class TsdStatusUtils {

    public static final String ENTITY = DraftConstant.DRAFT_SJJT_ENTITY;

    /**
     * Returns null in two cases: a matching record already exists, or the save operation fails. A
     * non-null result is the record that was saved. A blank accountorg, or the text "null", is
     * stored as 0.
     */
    public static DynamicObject createStatus(String templatetype, String orgid, String startdate, String enddate,
                                             String status, String draftpurpose, String accountorg) {
        List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
        if (QueryServiceHelper.queryOne(ENTITY, "id", list.toArray(new QFilter[0])) != null) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dynamicObject.set("skssqq", DateUtils.stringToDate(startdate));
        dynamicObject.set("skssqz", DateUtils.stringToDate(enddate));
        dynamicObject.set("org", BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgid), "bos_org"));
        dynamicObject.set("status", status);
        dynamicObject.set("billstatus", "A");
        dynamicObject.set("templatetype", templatetype);
        dynamicObject.set("datasource", "hand");
        dynamicObject.set("draftpurpose", draftpurpose);
        dynamicObject.set("accountorg", StringUtils.isEmpty(accountorg) || "null".equals(accountorg) ? 0L : Long.parseLong(accountorg));
        dynamicObject.set("creator", RequestContext.get().getUserId());
        // Goes through the entity's "save" operation rather than a plain save, so its checks
        // apply. The message goes out only when the save succeeds; for example, a failed
        // validation leaves no record and sends nothing.
        OperationResult save = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[]{dynamicObject}, OperateOption.create());
        if (save.isSuccess()) {
            AccrualMQSender.sendMQ(dynamicObject);
        }
        return save.isSuccess() ? dynamicObject : null;
    }

    public static void updateStatus(String templatetype, String orgid, String startdate, String enddate, String status, String draftpurpose) {
        DynamicObject temp = queryOne(templatetype, orgid, startdate, enddate, draftpurpose);
        if (temp != null) {
            // queryOne returns only the selected columns, so the full record is loaded by id
            // before its status is changed and saved.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(temp.get("id"), ENTITY);
            object.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

    public static String getStatus(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
        DynamicObject object = queryOne(templatetype, orgid, startdate, enddate, draftpurpose);
        // With no record the status reads as "1", the first step, so a period that was never
        // started behaves like one just started.
        return object == null ? "1" : object.getString("status");
    }

    public static DynamicObject queryOne(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
        List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
        return QueryServiceHelper.queryOne(ENTITY, "id,billno,status,type,billstatus", list.toArray(new QFilter[0]));
    }

    public static void delete(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
        List<QFilter> list = buildQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
        // Reads primary keys first, at most 10000, so the records can be loaded and announced
        // while they still exist.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(ENTITY, list.toArray(new QFilter[0]), "", 10000);
        if (EmptyCheckUtils.isEmpty(ids)) {
            return;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(ENTITY));
        // Messages must be sent before the delete, because the rows cannot be loaded afterwards.
        Arrays.stream(load).forEach(AccrualMQSender::sendMQ);
        DeleteServiceHelper.delete(ENTITY, list.toArray(new QFilter[0]));
    }

    private static List<QFilter> buildQFilters(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype", "=", templatetype));
        // A blank date parses to null, so the filter compares against null. A date not in
        // yyyy-MM-dd form throws IllegalArgumentException from DateUtils.
        list.add(new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)));
        list.add(new QFilter("skssqz", "=", DateUtils.stringToDate(enddate)));
        // A blank orgid filters on org 0. A non-numeric orgid throws NumberFormatException.
        list.add(new QFilter("org", "=", Long.parseLong(StringUtils.isNotBlank(orgid) ? orgid : "0")));
        list.add(new QFilter("draftpurpose", "=", draftpurpose));
        return list;
    }
}
