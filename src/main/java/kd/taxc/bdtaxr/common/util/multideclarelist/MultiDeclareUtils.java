/*
 * Applies the submit, audit, unsubmit and unaudit status changes to batches of declaration records
 * picked from a list or an edit form. The main batch paths load the records by primary key and
 * keep those whose billstatus and related fields allow the requested operation. They report each
 * record's outcome through OperatorDialogUtils or view notifications and drop records that risk
 * control intercepts. If no enabled workflow process definition exists for the entity, they write
 * billstatus directly; otherwise they run the platform operation. After a successful change they
 * send MQ messages and fire the declare-main change event. Other helpers open a risk dialog, map
 * risk labels both ways, and find or generate bill numbers for an org, period and declaration
 * type.
 */
package kd.taxc.bdtaxr.common.util.multideclarelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.mq.oversea.DraftEditAndListEnum;
import kd.taxc.bdtaxr.common.mq.oversea.OverSeaMQSender;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.RiskControlUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class MultiDeclareUtils {
    /**
     * Joins the per-record messages collected in errorMessage, so each rejected record's text sits
     * on its own line in the returned failure message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Operation keys compared with operationKey throughout; the same string is passed to
     * OperationServiceHelper.executeOperate when a workflow exists, so these must match the
     * entity's operation names.
     */
    public static final String AUDIT = "audit";
    public static final String SUBMIT = "submit";
    public static final String UNAUDIT = "unaudit";
    public static final String UNSUBMIT = "unsubmit";

    /**
     * Submit path fixed to tcvat_nsrxx that reports through the view and returns true only when at
     * least one record was processed. Only records whose billstatus is "A" are taken. For each
     * other record, msg is overwritten, and msg is shown only when nothing qualified. Example:
     * three records, two in "B" and one in "A", submit the one record and show no rejection
     * message.
     */
    public static boolean submit(IFormView view, List<Object> pklist) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tcvat_nsrxx");
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        String msg = "";
        // A null or empty load means none of the given keys matched a record, so the method stops
        // before any workflow lookup.
        if (loadResult == null || loadResult.length < 1) {
            view.showTipNotification(ResManager.loadKDString("提交记录不存在，请确认再提交。", "MultiDeclareUtils_0", "taxc-bdtaxr-common", new Object[0]), 2000);
            return false;
        }
        for (DynamicObject obj : loadResult) {
            String billstatus = obj.getString("billstatus");

            if ("A".equals(billstatus)) {
                updateList.add(obj);
            } else {
                // Only the last rejected record's message survives this loop, because msg is
                // reassigned rather than appended.
                String nsrmc = obj.getString("nsrmc");
                Date skssqq = obj.getDate("skssqq");
                msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已提交审批，请勿重复提交。", "MultiDeclareUtils_1", "taxc-bdtaxr-common", new Object[0]),
                        nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
            }
        }
        // Reached only when every loaded record had a billstatus other than "A". The notification
        // then carries the last rejection message.
        if (CollectionUtils.isEmpty(updateList)) {
            view.showTipNotification(msg, 2000);
            return false;
        }
        QFilter qFilter1 = new QFilter("entrabill", QCP.equals, "tcvat_nsrxx");
        QFilter qFilter2 = new QFilter("enable", QCP.equals, "enable");
        // Looks up one enabled workflow process definition whose entrabill is tcvat_nsrxx. Whether
        // it exists decides between writing the status directly and running the platform submit
        // operation.
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id",
            new QFilter[] { qFilter1, qFilter2 });
        // With no workflow, records go straight to "C" and get the audit date and the current user
        // as auditor, so submitting here has the same effect as auditing. Then all of them are
        // saved in one call.
        if (processdefinition == null) {
            for (DynamicObject obj : updateList) {
                obj.set("billstatus", "C");
                obj.set("auditdate", new Date());
                obj.set("auditor", RequestContext.get().getUserId());

                obj.set("modifier", RequestContext.get().getUserId());
                obj.set("modifytime", new Date());
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        } else {

            // With a workflow, the platform "submit" operation runs on all qualifying records at
            // once. On failure its result is shown to the user, and no history is saved and no
            // success notice appears.
            OperationResult result = OperationServiceHelper.executeOperate("submit", "tcvat_nsrxx", updateList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                view.showOperationResult(result);
                return false;
            }
        }

        // After a successful change, base data history is saved for each record whose trimmed type
        // starts with "zzs" or "qysds", using its org and the skssqq to skssqz period. A null type
        // trims to empty and is skipped; a type of " zzsybnsr" trims to "zzsybnsr" and is saved.
        for (DynamicObject dObj : updateList) {
            DynamicObject org = dObj.getDynamicObject("org");
            long orgId = org.getLong("id");
            Date startDate = (Date) dObj.get("skssqq");
            Date endDate = (Date) dObj.get("skssqz");
            String type = dObj.getString("type");
            if (StringUtils.trimToEmpty(type).startsWith("zzs") || StringUtils.trimToEmpty(type).startsWith("qysds")) {
                BaseDataHistoryService.saveBaseDataHistory(orgId, startDate, endDate);
            }
        }

        view.showSuccessNotification(ResManager.loadKDString("提交成功。", "MultiDeclareUtils_2", "taxc-bdtaxr-common", new Object[0]));
        return true;

    }

    /**
     * View-free batch variant that returns its outcome as ValidDataResultVo. entryName is the
     * entity type used for loading, the workflow lookup and the operation. entityName is the form
     * or list id passed to dialogs, risk control and the overseas MQ sender. errorIds is filled
     * with the ids of records rejected for unsubmit. isQueryList only selects which
     * empty-selection message is returned.
     */
    public static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entryName,List<Long> errorIds,
                                           boolean isQueryList,String entityName) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        String msg = "";
        StringBuilder errorMessage = new StringBuilder();
        // An empty load returns a failure at once. The message asks the user to select data when
        // called from a list, or says the report is gone or was reset when called from a form.
        if (loadResult == null || loadResult.length < 1) {
            if(isQueryList){
                msg = ResManager.loadKDString("请先选择要执行的数据。", "MultiDeclareUtils_3", "taxc-bdtaxr-common", new Object[0]);
            }else {
                msg = ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "MultiDeclareUtils_4", "taxc-bdtaxr-common", new Object[0]);
            }
            return ValidDataResultVo.fail(msg);
        }
        QFilter qFilter1 = new QFilter("entrabill", QCP.equals, entryName);
        QFilter qFilter2 = new QFilter("enable", QCP.equals, "enable");
        // The workflow definition is looked up once, before the loop; it is only used after
        // filtering and risk control.
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id",
            new QFilter[] { qFilter1, qFilter2 });
        for (DynamicObject obj : loadResult) {
            String billstatus = obj.getString("billstatus");

            String datatype = obj.getString("datatype");
            String templatetype = obj.getString("templatetype.number");
            // adjuest becomes true only for the two jtysbbd templates, when the record is in "C",
            // the operation is unaudit, and the first entry row of the matching
            // itp_accrualdec_than_list record has isadjuest "yes". It is checked again further
            // down to block the record.
            boolean adjuest = false;
            // itp_accrualdec_than_list.entryentity.isadjuest
            if ("jtysbbd_bd".equals(templatetype) || "jtysbbd_jt".equals(templatetype)) {
                DynamicObject jtysbbd = BusinessDataServiceHelper.loadSingle("itp_accrualdec_than_list",
                        "id,taxsystem,accountsettype,billno,billstatus,org,skssqq,skssqz,templatetype,remarks,entryentity.isadjuest,entryentity,entryentity.seq",
                        new QFilter[] { new QFilter("id", QCP.equals, obj.getLong("id")) });
                // Only entry row 0 is read, so the flag of later rows never affects the result. If
                // the record or its entries are missing, adjuest stays false.
                if (!ObjectUtils.isEmpty(jtysbbd) && !ObjectUtils.isEmpty(jtysbbd.getDynamicObjectCollection("entryentity"))) {
                    String isadjuest = jtysbbd.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest");
                    if ("C".equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey) && "yes".equals(isadjuest)) {
                        adjuest = true;
                    }
                }
            }
            // Passing operateCondition is necessary but not enough. The checks below can still set
            // checkResult to false, which keeps the record out of updateList while the loop
            // continues with the next record.
            if (operateCondition(entryName, billstatus, operationKey, obj)) {
                boolean checkResult = true;
                // For tpo_declare_main_tsd, unaudit of an "sdbd" comparison is blocked while
                // another record exists with the same org, tax system, account set type, period
                // and template type and comparison type "hjbd".
                if (entryName.equals("tpo_declare_main_tsd") && StringUtils.equals("unaudit", operationKey)
                        && "sdbd".equals(obj.getString("comparisontype"))) {
                    QFilter checkFilter = new QFilter("org", QCP.equals, obj.getLong("org.id"))
                            .and("taxsystem", QCP.equals, obj.getLong("taxsystem.id"))
                            .and("accountsettype", QCP.equals, obj.getString("accountsettype"))
                            .and("skssqq", QCP.equals, obj.getDate("skssqq")).and("skssqz", QCP.equals, obj.getDate("skssqz"))
                            .and("templatetype", QCP.equals, templatetype).and("comparisontype", QCP.equals, "hjbd");
                    if (QueryServiceHelper.exists(entryName, new QFilter[] { checkFilter })) {
                        msg = String.format(ResManager.loadKDString("%1$s:计提与审定数、汇缴数比对参数设置分开比对时，请先删除汇缴比对类型比对表。", "MultiDeclareUtils_5",
                                "taxc-bdtaxr-common", new Object[0]), obj.getString("billno"));
                        errorMessage.append(msg).append(SEPARATOR);
                        OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), msg);
                        checkResult = false;
                    }
                }
                /*校验境外和大美国单据是否为已申报*/
                if(StringUtils.equals(UNAUDIT, operationKey)&&("USA_CIT".equals(templatetype)|| "Overseas_CIT".equals(templatetype)|| "Overseas_VAT".equals(templatetype))){
                    // For unaudit of USA_CIT, Overseas_CIT or Overseas_VAT, the
                    // gtcp_normal_draft_list record with the same id is loaded. The unaudit is
                    // blocked when its first entry's declarestatus is "declared" and billstatus is
                    // "C".
                    DynamicObject object= BusinessDataServiceHelper.loadSingle("gtcp_normal_draft_list", "id,billno,taxsystem,entryentity.declarestatus,entryentity",
                            new QFilter[] { new QFilter("id", QCP.equals, obj.getLong("id")) });
                    if(null!=object&&!ObjectUtils.isEmpty(object.getDynamicObjectCollection("entryentity"))){
                        String declarestatus = object.getDynamicObjectCollection("entryentity").get(0).getString("declarestatus");
                        if ("C".equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey) && "declared".equals(declarestatus)) {
                            msg = String.format(ResManager.loadKDString("仅申报状态为未申报的数据可反审核，当前数据不符合条件：%1$s", "MultiDeclareUtils_25", "taxc-bdtaxr-common", new Object[0]),obj.getString("billno"));
                            errorMessage.append(msg).append(SEPARATOR);
                            OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), msg);
                            checkResult = false;
                        }
                    }
                }
                // These blocks are independent, so one record can get several messages appended
                // and several dialogs if more than one check fails.
                if (("jtysbbd_bd".equals(templatetype) || "jtysbbd_jt".equals(templatetype)) && adjuest) {
                    String nsrmc = obj.getDynamicObject("org").getString("name");
                    Date skssqq = obj.getDate("skssqq");
                    msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期:单据已校准底稿不能反审核。", "MultiDeclareUtils_15", "taxc-bdtaxr-common", new Object[0]),
                            nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    errorMessage.append(msg).append(SEPARATOR);
                    OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), msg);
                    checkResult = false;
                }
                // Accepted records get a success dialog. tpo_declare_main_tsd uses message
                // MultiDeclareUtils_17 and every other entity uses MultiDeclareUtils_7, both
                // filled with the bill number and the operation.
                if (checkResult) {
                    updateList.add(obj);
                    String billno = obj.getString("billno");
                    if (entryName.equals("tpo_declare_main_tsd")) {
                        OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), String.format(
                                ResManager.loadKDString("编码为%1$s的底稿%2$s成功。", "MultiDeclareUtils_17", "taxc-bdtaxr-common", new Object[0]), billno,
                                OperateCodeEnum.getByCode(operationKey)));
                    } else {
                        OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), String.format(
                                ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "MultiDeclareUtils_7", "taxc-bdtaxr-common", new Object[0]), billno,
                                OperateCodeEnum.getByCode(operationKey)));
                    }
                }
            } else {

                // For tpo_declare_main_tsc, the message starts as MultiDeclareUtils_8 and is
                // replaced by the first condition below that matches. The order matters: for
                // unaudit, a declarestatus of declared, declaring, submitted or importing wins
                // over the billstatus and datatype checks.
                if ("tpo_declare_main_tsc".equals(entryName)) {
                    String nsrmc = obj.getDynamicObject("org").getString("name");
                    String billno = obj.getString("billno");
                    String declareStatus = obj.getString("declarestatus");// 申报状态
                    String skssqq = DateUtils.format(obj.getDate("skssqq"), "yyyy-MM");
                    msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交审批，请勿重复操作。", "MultiDeclareUtils_8",
                            "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);

                    // Example: unaudit of a "C" record whose declarestatus is "declaring" gets
                    // MultiDeclareUtils_9. The same record with declarestatus empty and datatype
                    // "3" gets MultiDeclareUtils_11.
                    if (StringUtils.equals(UNAUDIT, operationKey) && ("declared".equals(declareStatus)
                            || "declaring".equals(declareStatus) || "submitted".equals(declareStatus) || "importing".equals(declareStatus))) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交申报，不能反审核。", "MultiDeclareUtils_9",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                    } else if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus))) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "MultiDeclareUtils_10",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                    } else if (StringUtils.equals(UNAUDIT, operationKey) && "3".equals(datatype)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期：税局下载的申报表不允许反审核。", "MultiDeclareUtils_11",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                    } else if (StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "MultiDeclareUtils_12",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                    } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "MultiDeclareUtils_13",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
                        // Only the unsubmit rejection records the id in errorIds; rejections for
                        // other operations add text but no id.
                        errorIds.add(obj.getLong("id"));
                    }
                } else {
                    // Every other entity uses the same chain without the declarestatus check. The
                    // generatebusinessdoc check for tpo_declare_main_tsd comes last, so it is
                    // reached only when no earlier condition matched. Its billstatus "C" plus
                    // unaudit case is exactly what operateCondition rejected.
                    String nsrmc = obj.getDynamicObject("org").getString("name");
                    Date skssqq = obj.getDate("skssqq");
                    msg = String.format(
                            ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交审批，请勿重复操作。", "MultiDeclareUtils_8",
                                    "taxc-bdtaxr-common", new Object[0]),
                            nsrmc, DateUtils.format(skssqq, "yyyy-MM"));

                    if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus))) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "MultiDeclareUtils_10",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    } else if (StringUtils.equals(UNAUDIT, operationKey) && "3".equals(datatype)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期：税局下载的申报表不允许反审核。", "MultiDeclareUtils_11",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    } else if (StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "MultiDeclareUtils_12",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "MultiDeclareUtils_13",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                        errorIds.add(obj.getLong("id"));
                    } else if (entryName.equals("tpo_declare_main_tsd") && "C".equals(billstatus)
                            && StringUtils.equals(UNAUDIT, operationKey) && Boolean.TRUE.equals(obj.getBoolean("generatebusinessdoc"))) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据已生成计提单不能反审核。", "MultiDeclareUtils_14",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    }
                }
                // Every rejected record adds one line, so a non-empty errorMessage later means at
                // least one record was rejected or intercepted.
                errorMessage.append(msg).append(SEPARATOR);

                // 多选提示
                OperatorDialogUtils.operateDialog(templatetype, entityName, OperateCodeEnum.getByCode(operationKey), msg);
            }


        }
        // --剔除风控拦截数据
        TaxResult<List<DynamicObject>> riskControlResult = RiskControlUtils.checkRiskControlResult(updateList, operationKey,entityName);
        // When risk control reports failure, its message is appended and updateList is replaced by
        // the list it returns. Only those records go on to be updated.
        if (!riskControlResult.isSuccess()) {
            errorMessage.append(riskControlResult.getMessage()).append(SEPARATOR);
            updateList = riskControlResult.getData();
        }
        // If nothing is left after filtering and risk control, the accumulated messages are
        // returned as a failure and no record is changed.
        if (CollectionUtils.isEmpty(updateList)) {
            return ValidDataResultVo.fail(errorMessage.toString());
        }

        // Without a workflow, updateData writes the new billstatus and saves. With one, the
        // platform operation runs and a failure returns the messages together with the
        // OperationResult.
        if (processdefinition == null) {
            updateData(updateList, operationKey);
        } else {
            OperationResult result = OperationServiceHelper.executeOperate(operationKey, entryName,
                    updateList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                return ValidDataResultVo.fail(errorMessage.toString(), result);
            }
        }

        // For audit and unaudit, the overseas MQ receives every loaded record in loadResult,
        // including records rejected above or removed by risk control, not just updateList.
        if(AUDIT.equals(operationKey) || UNAUDIT.equals(operationKey)){
            OverSeaMQSender.sendMQ(Arrays.asList(loadResult), operationKey , entityName);
        }


        // The change MQ and the declare-main change event cover only the records actually updated,
        // and are sent before the final success or failure is decided.
        if(EmptyCheckUtils.isNotEmpty(updateList)) {
            DynamicObject[] updateObjects = updateList.toArray(new DynamicObject[updateList.size()]);
            MultiDeclareMQSender.sendMQ(updateObjects, operationKey);
            // 发布申报主表变化事件
            DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(updateObjects, DeclareOperationEnum.getEnumByKey(operationKey));
        }

        // A partial success is reported as a failure. Example: three records selected and one
        // rejected leaves two records updated and their events sent, yet the result is a fail
        // carrying the one rejection line.
        if(errorMessage.length() > 0) {
            return ValidDataResultVo.fail(errorMessage.toString());
        }

        // On full success the result carries the id of each updated record, in updateList order.
        List<Object> successPkids = updateList.stream().map(s ->
            s.get("id")
        ).collect(Collectors.toList());
        return ValidDataResultVo.success(ResManager.loadKDString("操作成功。", "MultiDeclareUtils_16", "taxc-bdtaxr-common", new Object[0]),
                successPkids);

    }

    /**
     * Unfiltered variant: every loaded record is updated whatever its billstatus, with no
     * condition checks, messages or risk control. It returns the OperationResult only when the
     * workflow operation fails. In every other case it sends the MQ messages and returns null.
     */
    public static OperationResult submit(List<Object> pklist, String operationKey, String entryName, String entityName) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<DynamicObject>(12);
        for (DynamicObject dynamicObject : loadResult) {
            updateList.add(dynamicObject);
        }
        QFilter qFilter1 = new QFilter("entrabill", QCP.equals, entryName);
        QFilter qFilter2 = new QFilter("enable", QCP.equals, "enable");
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id",
                new QFilter[] { qFilter1, qFilter2 });

        // Same split as the other variants: a direct status write when no enabled process
        // definition matches entryName, otherwise the platform operation.
        if (processdefinition == null) {
            updateData(updateList, operationKey);
        } else {
            OperationResult result = OperationServiceHelper.executeOperate(operationKey, entryName,
                    updateList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                return result;
            }
        }

        if(AUDIT.equals(operationKey) || UNAUDIT.equals(operationKey)){
            OverSeaMQSender.sendMQ(Arrays.asList(loadResult), operationKey, entityName);
        }

        if(EmptyCheckUtils.isNotEmpty(updateList)) {
            DynamicObject[] updateObjects = updateList.toArray(new DynamicObject[updateList.size()]);
            MultiDeclareMQSender.sendMQ(updateObjects, operationKey);
            // 发布申报主表变化事件
            DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(updateObjects, DeclareOperationEnum.getEnumByKey(operationKey));
        }
        return null;
    }

    /**
     * 根据单据状态、操作类型，判断是否符合操作条件
     * @param entryName 业务模型
     * @param billstatus 单据状态
     * @param operationKey 操作类型
     * @return true符合，false不符合
     */
    public static boolean operateCondition(String entryName, String billstatus, String operationKey,DynamicObject mainDataObj) {
        // Allowed transitions: submit from "A", audit from "B", unsubmit from "B", unaudit from
        // "C". Example: billstatus "B" with unaudit returns false here, and the caller then builds
        // a rejection message. A null billstatus or an unknown key always gives false.
        if ("A".equals(billstatus) && StringUtils.equals(SUBMIT, operationKey)
                || "B".equals(billstatus) && StringUtils.equals(AUDIT, operationKey)
                || "B".equals(billstatus) && StringUtils.equals(UNSUBMIT, operationKey)
                || "C".equals(billstatus) && StringUtils.equals(UNAUDIT, operationKey)) {

            // Unaudit has extra limits. tpo_declare_main_tsd is refused once generatebusinessdoc
            // is true. tpo_declare_main_tsc is refused while declarestatus is declared, declaring,
            // submitted or importing. Other entities pass on the status check alone.
            if(UNAUDIT.equals(operationKey)) {
                if (entryName.equals("tpo_declare_main_tsd")) {
                    if(Boolean.TRUE.equals(mainDataObj.getBoolean("generatebusinessdoc"))) {
                        return false;
                    }
                } else if(entryName.equals("tpo_declare_main_tsc")) {
                    if("declared".equals(mainDataObj.getString("declarestatus")) || "declaring".equals(mainDataObj.getString("declarestatus"))
                            || "submitted".equals(mainDataObj.getString("declarestatus")) || "importing".equals(mainDataObj.getString("declarestatus"))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * View-based batch variant that shows notifications instead of returning messages. It returns
     * true when at least one record was processed, even if others were rejected.
     */
    public static boolean submit(IFormView view, List<Object> pklist, String operationKey, String entryName, boolean isQueryList) {
        String formId = view.getFormShowParameter().getFormId();
        // The tax refund edit form always works on tcvat_tax_refund_apply, whatever entryName was
        // passed in.
        if("tcvat_taxrefund_edit".equals(formId)) {
            entryName = "tcvat_tax_refund_apply";
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        String msg = "";
        StringBuilder errorMessage = new StringBuilder();
        if (loadResult == null || loadResult.length < 1) {
            if(isQueryList){
                msg = ResManager.loadKDString("请先选择要执行的数据。", "MultiDeclareUtils_3", "taxc-bdtaxr-common", new Object[0]);
            }else {
                msg = ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "MultiDeclareUtils_4", "taxc-bdtaxr-common", new Object[0]);
            }
            view.showTipNotification(msg, 2000);
            return false;
        }
        // Each record gets its own dialog, either success or rejection, before any data is
        // written. The rejection dialogs are the only place where earlier messages reach the user.
        for (DynamicObject obj : loadResult) {
            String billstatus = obj.getString("billstatus");

            String nsrtype = null;
            String datatype = null;
            datatype = obj.getString("datatype");
            nsrtype = obj.getString("templatetype.number");

            if (operateCondition(entryName, billstatus, operationKey, obj)) {
                updateList.add(obj);
                String billno = obj.getString("billno");
                if (entryName.equals("tpo_declare_main_tsd")) {
                    OperatorDialogUtils.operateDialog(nsrtype, view.getFormShowParameter().getFormId(), OperateCodeEnum.getByCode(operationKey),
                            String.format(ResManager.loadKDString("编码为%1$s的底稿%2$s成功。", "MultiDeclareUtils_17", "taxc-bdtaxr-common", new Object[0]),
                                    billno, OperateCodeEnum.getByCode(operationKey)));
                } else {
                    OperatorDialogUtils.operateDialog(nsrtype, view.getFormShowParameter().getFormId(), OperateCodeEnum.getByCode(operationKey),
                            String.format(ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "MultiDeclareUtils_7", "taxc-bdtaxr-common", new Object[0]),
                                    billno, OperateCodeEnum.getByCode(operationKey)));
                }
            } else {
                if ("tpo_declare_main_tsc".equals(entryName)) {
                    String nsrmc = obj.getDynamicObject("org").getString("name");
                    String declareStatus = obj.getString("declarestatus");// 申报状态
                    String skssqq = DateUtils.format(obj.getDate("skssqq"), "yyyy-MM");
                    // For tpo_declare_main_tsc, the rejection text comes from undoMsg, which runs
                    // the same condition chain as the ValidDataResultVo variant but does not touch
                    // any error id list.
                    msg = undoMsg(billstatus, operationKey, datatype, declareStatus, nsrmc, skssqq);
                } else {
                    String nsrmc = obj.getDynamicObject("org").getString("name");
                    Date skssqq = obj.getDate("skssqq");
                    // The default message here is MultiDeclareUtils_21, not MultiDeclareUtils_8 as
                    // in the other variant. The conditions after it are the same ordered chain.
                    msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期已提交审批，请勿重复操作。", "MultiDeclareUtils_21",
                            "taxc-bdtaxr-common", new Object[0]),
                            nsrmc, DateUtils.format(skssqq, "yyyy-MM"));

                    if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus))) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "MultiDeclareUtils_10",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    } else if (StringUtils.equals(UNAUDIT, operationKey) && "3".equals(datatype)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期：税局下载的申报表不允许反审核。", "MultiDeclareUtils_11",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    } else if (StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "MultiDeclareUtils_12",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "MultiDeclareUtils_13",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    } else if (entryName.equals("tpo_declare_main_tsd") && "C".equals(billstatus)
                            && StringUtils.equals(UNAUDIT, operationKey) && Boolean.TRUE.equals(obj.getBoolean("generatebusinessdoc"))) {
                        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据已生成计提单不能反审核。", "MultiDeclareUtils_14",
                                "taxc-bdtaxr-common", new Object[0]), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                    }
                }
                // 多选提示
                OperatorDialogUtils.operateDialog(nsrtype, view.getFormShowParameter().getFormId(), OperateCodeEnum.getByCode(operationKey), msg);
            }
        }
        // --剔除风控拦截数据
        TaxResult<List<DynamicObject>> riskControlResult = RiskControlUtils.checkRiskControlResult(updateList, operationKey, formId);
        // A risk control failure overwrites msg, so the notification below shows the risk message
        // rather than the last rejection.
        if (!riskControlResult.isSuccess()) {
            msg = riskControlResult.getMessage();
            updateList = riskControlResult.getData();
        }
        // When nothing remains, msg is shown as an error. It holds either the risk message or the
        // last record's rejection text.
        if (CollectionUtils.isEmpty(updateList)) {
            view.showErrorNotification(msg);
            return false;
        }

        QFilter qFilter1 = new QFilter("entrabill", QCP.equals, entryName);
        QFilter qFilter2 = new QFilter("enable", QCP.equals, "enable");
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id",
                new QFilter[] { qFilter1, qFilter2 });
        // The workflow lookup happens only after filtering, so it is skipped when no record
        // qualifies.
        if (processdefinition == null) {
            updateData(updateList, operationKey);
        } else {
            // 工作流提交
            OperationResult result = OperationServiceHelper.executeOperate(operationKey, entryName,
                    updateList.toArray(new DynamicObject[0]), OperateOption.create());
            if (!result.isSuccess()) {
                view.showOperationResult(result);
                return false;
            }
        }
        // History is saved only after audit, and here the type comes from templatetype.number
        // rather than the type field used by the tcvat_nsrxx submit. The same "zzs" and "qysds"
        // prefix test applies.
        if (StringUtils.equals(AUDIT, operationKey)) {
            for (DynamicObject dObj : updateList) {
                DynamicObject org = dObj.getDynamicObject("org");
                long orgId = org.getLong("id");
                Date startDate = (Date) dObj.get("skssqq");
                Date endDate = (Date) dObj.get("skssqz");
                String type = dObj.getString("templatetype.number");
                if (StringUtils.trimToEmpty(type).startsWith("zzs") || StringUtils.trimToEmpty(type).startsWith("qysds")) {
                    BaseDataHistoryService.saveBaseDataHistory(orgId, startDate, endDate);
                }
            }
        }
        // Success is shown before the MQ messages are sent, so the user sees it even if sending
        // fails afterwards.
        view.showSuccessNotification(ResManager.loadKDString("操作成功。", "MultiDeclareUtils_16", "taxc-bdtaxr-common", new Object[0]));

        if(AUDIT.equals(operationKey) || UNAUDIT.equals(operationKey)){
            // The overseas MQ is sent only when formId maps to a DraftEditAndListEnum entry, and
            // it uses that entry's list form id as the entity name. Like the other variant, it
            // sends all loaded records.
            DraftEditAndListEnum draftEditAndListEnum = DraftEditAndListEnum.valueOfCode(formId);
            if(EmptyCheckUtils.isNotEmpty(draftEditAndListEnum)) {
                OverSeaMQSender.sendMQ(Arrays.asList(loadResult), operationKey, draftEditAndListEnum.getListForm());
            }
        }
        if(EmptyCheckUtils.isNotEmpty(updateList)) {
            DynamicObject[] updateObjects = updateList.toArray(new DynamicObject[updateList.size()]);
            MultiDeclareMQSender.sendMQ(updateObjects, operationKey);
            // 发布申报主表变化事件
            DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(updateObjects, DeclareOperationEnum.getEnumByKey(operationKey));
        }
        return true;

    }

    /**
     * Picks the rejection message for a record that failed the transition check. It starts from
     * MultiDeclareUtils_8 and takes the first matching condition. Example: audit with billstatus
     * "A" gives MultiDeclareUtils_12, while audit with billstatus "C" matches nothing and keeps
     * MultiDeclareUtils_8.
     */
    public static String undoMsg(String billstatus, String operationKey, String datatype, String declareStatus, String nsrmc, String skssqq) {
        String msg;
        msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交审批，请勿重复操作。", "MultiDeclareUtils_8",
                "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);

        if (StringUtils.equals(UNAUDIT, operationKey) && ("declared".equals(declareStatus)
                || "declaring".equals(declareStatus) || "submitted".equals(declareStatus) || "importing".equals(declareStatus))) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交申报，不能反审核。", "MultiDeclareUtils_9",
                    "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
        } else if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus))) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "MultiDeclareUtils_10",
                    "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
        } else if (StringUtils.equals(UNAUDIT, operationKey) && "3".equals(datatype)) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期：税局下载的申报表不允许反审核。", "MultiDeclareUtils_11",
                    "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
        } else if (StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "MultiDeclareUtils_12",
                    "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
        } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "MultiDeclareUtils_13",
                    "taxc-bdtaxr-common", new Object[0]), nsrmc, skssqq);
        }
        return msg;
    }

    /**
     * Sends one DECLARE-type MQ message per record, passing null as the second argument together
     * with the operation and entity name.
     */
    private static void refreshElement(DynamicObject[] loadResult, String operationKey, String entityName) {
        for (DynamicObject entity : loadResult) {
            DeclareMQSender.sendMQ(entity, null, DeclareMQType.DECLARE.name(), operationKey, entityName);
        }
    }

    /**
     * Direct status write used when no workflow applies. Audit goes to "C" with audit date and
     * auditor, submit goes to "B", and unsubmit and unaudit go to "A". Every record also gets the
     * current user and time as modifier, and the whole list is saved in one call. Any other key
     * changes only the modifier fields.
     */
    private static void updateData(List<DynamicObject> updateList, String operationKey) {
        for (DynamicObject obj : updateList) {
            if (StringUtils.equals(AUDIT, operationKey)) {
                obj.set("billstatus", "C");
                obj.set("auditdate", new Date());
                obj.set("auditor", RequestContext.get().getUserId());
            }
            if (StringUtils.equals(SUBMIT, operationKey)) {
                obj.set("billstatus", "B");
            }
            if (StringUtils.equals(UNSUBMIT, operationKey)) {
                obj.set("billstatus", "A");
            }
            if (StringUtils.equals(UNAUDIT, operationKey)) {
                obj.set("billstatus", "A");
                // Unaudit clears the audit date and sets auditor to 0L, so the record no longer
                // points to an auditing user.
                obj.set("auditdate", null);
                obj.set("auditor", 0L);
            }
            obj.set("modifier", RequestContext.get().getUserId());
            obj.set("modifytime", new Date());
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns true when the workflow service gives an empty status map for businessKey, meaning
     * the bill has no process status. Any returned entry gives false.
     */
    public static boolean checkDeclareDataInWorkFlowProcessFinished(String businessKey, String operationKey) {

        // 查询单据的工作流状态，无流程状态即视为已结束
        Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[] { businessKey });
        if (EmptyCheckUtils.isEmpty(bizProcessStatus)) {
            return true;
        }

        return false;
    }

    /**
     * 打开风险内容详情 dialog
     * 
     * @param sbbid
     * @param view
     */
    public static void showRiskDialog(String sbbid, IFormView view) {
        // Opens bdtaxr_declare_risk_view as a modal dialog and passes the declaration id as the
        // custom parameter sbbid for the dialog to read.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bdtaxr_declare_risk_view");
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("sbbid", sbbid);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

    /**
     * Localized label for normal risk content, used as a value and as a key in RISK_CONTENT_MAP.
     */
    public static String getRiskContentNormalStr() {
        return ResManager.loadKDString("正常", "MultiDeclareUtils_22", "taxc-bdtaxr-common", new Object[0]);
    }

    /**
     * Localized label for abnormal risk content, stored in RISK_CONTENT_MAP in both directions.
     */
    public static String getRiskContentAbnormalStr() {
        return ResManager.loadKDString("异常", "MultiDeclareUtils_23", "taxc-bdtaxr-common", new Object[0]);
    }

    /**
     * 风控内容map
     */
    public static Map<String, String> RISK_CONTENT_MAP = new HashMap<>(4);
    static {
        // The map holds both directions, so one lookup converts either way: get("normal") gives
        // the localized label and get(label) gives "normal". The labels are resolved once, when
        // the class initializes.
        RISK_CONTENT_MAP.put("normal", getRiskContentNormalStr());
        RISK_CONTENT_MAP.put("abnormal", getRiskContentAbnormalStr());

        RISK_CONTENT_MAP.put(getRiskContentNormalStr(), "normal");
        RISK_CONTENT_MAP.put(getRiskContentAbnormalStr(), "abnormal");
    }
    /**
     * 根据组织+所属时间+申报类型 查找单据号
     */
    public static String getBillNo(String orgid, Date startDate, Date endDate, String type) {
        // Returns the bill number of an existing tcvat_nsrxx record for this org, period and type.
        // Otherwise it generates a new number from the entity tied to the type. If no record is
        // found, a null type makes the switch throw a NullPointerException.
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, type);
        if (declareMain != null) {
            return declareMain.getString("billno");
        }
        // The query report entity covers the two annual qysds types and the quarterly entity
        // covers the three nb types. Any type not listed returns null instead of a number.
        switch (type) {
            case "qysdsjb":
                return generateDraftNo("tccit_query_report", orgid);
            case "qysds_hdzs_jb":
                return generateDraftNo("tccit_query_report", orgid);
            case "qysdsnb":
                return generateDraftNo("tccit_quarterly_report", orgid);
            case "qysdsnb_fzjg":
                return generateDraftNo("tccit_quarterly_report", orgid);
            case "qysds_hdzs_nb":
                return generateDraftNo("tccit_quarterly_report", orgid);
            case "zzsybnsr":
                return generateDraftNo("tcvat_zzs_declare_list", orgid);
            case "zzsxgmnsr":
                // String.replace changes every occurrence of "VAT" in the generated number. For
                // example, a number containing "VAT" once becomes one containing "VATSS" for
                // small-scale declarations.
                String billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VATSS");
            case "zzsybnsr_ybhz":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VATSUM");
            case "zzsybnsr_hz_zjg":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VAT-HZ");
            case "zzsybnsr_yz_zjg":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VAYSUM-HOYZ");
            case "zzsybnsr_yz_fzjg":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VAYSUM-BOYZ");
            case "zzstz":
                return generateDraftNo("tcvat_wkpsr_query_list", orgid);
            default:
                return null;
        }
    }

    /**
     * 生成申报表编号
     */
    private static String generateDraftNo(String entityName, String orgid) {
        // Numbering is fully delegated: the entity name and org id are handed to
        // DeclareServiceHelper.generateSBBNo unchanged.
        return DeclareServiceHelper.generateSBBNo(entityName, orgid);
    }

    /**
     * 根据组织+所属时间+申报类型 查找申报表
     */
    private static DynamicObject getDeclareMain(String orgid, Date startDate, Date endDate, Object type) {
        // orgid must be numeric: Long.valueOf throws NumberFormatException otherwise. queryOne
        // returns one tcvat_nsrxx row matching org, both period dates and type, or null when none
        // matches.
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq", "=", startDate);
        QFilter q3 = new QFilter("skssqz", "=", endDate);
        QFilter q4 = new QFilter("type", "=", type);
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus,billno,zerodeclare", new QFilter[] { q1, q2, q3, q4 });
        return object;
    }
}
