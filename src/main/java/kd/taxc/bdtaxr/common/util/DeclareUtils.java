/*
 * Moves tax declaration records between bill states A, B and C for the submit, unsubmit, audit and
 * unaudit operations, and also provides helpers for bill numbers, declare pages and declare
 * checks. Each operation loads the records by primary key and keeps only those that pass
 * undoCondition; for the rest it builds messages with undoMsg or with entity-specific text. On
 * unaudit, checkTaxRefundApply removes records that have a tax refund application, and the risk
 * control result can then narrow the list again. If an enabled workflow process definition exists
 * for the entity, the platform operation runs; otherwise updateData sets the status fields
 * directly and saves them. After the change, the code syncs prepay bills into tcvat_nsrxx, saves
 * base data history, sends MQ messages on audit and unaudit, and fires the declare main change
 * event.
 */
package kd.taxc.bdtaxr.common.util;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessage;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.oversea.DeclareEditAndListEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/**
 * 表单提交审核功能提供的公共工具类
 */
public class DeclareUtils {

    /**
     * 提交
     */
    public static final String SUBMIT = "submit";
    /**
     * 撤销提交
     */
    public static final String UNSUBMIT = "unsubmit";
    /**
     * 审核
     */
    public static final String AUDIT = "audit";
    /**
     * 反审核
     */
    public static final String UNAUDIT = "unaudit";
    /**
     * Appended after each accumulated message so that several rejection or check messages end up
     * on separate lines of one string.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    private static Log logger = LogFactory.getLog(DeclareUtils.class);

    /**
     * 不同应用下不同操作的单据名称
     *
     * @return 单据名称
     */
    private static HashBasedTable<String, String, String> getWorkFlowConfigBill() {
        // Keyed by app id (row) and form id (column); the value is one more entity whose enabled
        // workflow definition also counts for that form. A new table is built on every call.
        HashBasedTable<String, String, String> table = HashBasedTable.create();
        // Example: for app tccit and form tccit_seasonal_declare2, the workflow lookup in the
        // view-based generic submit matches entrabill in (entryName, tccit_query_report).
        table.put("tccit", "tccit_seasonal_declare2", "tccit_query_report");
        table.put("tccit", "tccit_newmainpage", "tccit_quarterly_report");
        return table;
    }

    /**
     * @param view   当前表单
     * @param pklist 主键列表
     * @return 提交操作结果
     */
    public static boolean submit(IFormView view, List<Object> pklist) {
        // This overload always works on tcvat_nsrxx and only handles the plain submit step,
        // reporting through notifications on the given view.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tcvat_nsrxx");
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        // Overwritten by each rejected record, so the user sees only the message for the last
        // record that is not in state A.
        String msg = "";

        // Covers keys that load nothing, for example records deleted after the list was shown; the
        // user gets a tip for 2000 ms.
        if (loadResult == null || loadResult.length < 1) {
            view.showTipNotification(ResManager.loadKDString("提交记录不存在，请确认再提交。", "DeclareUtils_0", "taxc-bdtaxr-common"), 2000);
            return false;
        }
        for (DynamicObject obj : loadResult) {
            String billstatus = obj.getString("billstatus");
            // Only records still in state A can be submitted; any other status adds a
            // duplicate-submission message that names the org and the period start as yyyy-MM.
            if ("A".equals(billstatus)) {
                updateList.add(obj);
            }else {
                String nsrmc = obj.getString("nsrmc");
                Date skssqq = obj.getDate("skssqq");
                msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已提交审批，请勿重复提交。", "DeclareUtils_1", "taxc-bdtaxr-common"), nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
            }
        }
        // Reached only when every loaded record was rejected; in that case msg holds the text for
        // the last one.
        if (CollectionUtils.isEmpty(updateList)) {
            view.showTipNotification(msg, 2000);
            return false;
        }
        // A workflow counts as configured when an enabled wf_processdefinition row has tcvat_nsrxx
        // as its entry bill.
        QFilter qFilter1 = new QFilter("entrabill", "=", "tcvat_nsrxx");
        QFilter qFilter2 = new QFilter("enable", "=", "enable");
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[]{qFilter1, qFilter2});
        // Without workflow, this overload moves records straight to C and stamps auditor and
        // auditdate itself. updateData would set B for a submit, so this path differs from the
        // other overloads.
        if (processdefinition == null) {
            for (DynamicObject obj : updateList) {
                obj.set("billstatus", "C");
                obj.set("auditdate", new Date());
                obj.set("auditor", RequestContext.get().getUserId());
                obj.set("modifier", RequestContext.get().getUserId());
                obj.set("modifytime", new Date());
            }
            SaveServiceHelper.save(updateList.toArray((new DynamicObject[]{})));
        } else {
            // With workflow, the platform submit operation owns the status change; any failure is
            // shown as an operation result and no history is saved.
            OperationResult result = OperationServiceHelper.executeOperate("submit", "tcvat_nsrxx", updateList.toArray(new DynamicObject[]{}), OperateOption.create());
            if (!result.isSuccess()) {
                view.showOperationResult(result);
                return false;
            }
        }

        // Runs after either branch succeeds. Each record must have a non-null org, because its id
        // is read without a check.
        for (DynamicObject dObj : updateList) {
            DynamicObject org = dObj.getDynamicObject("org");
            long orgId = org.getLong("id");
            Date startDate = (Date) dObj.get("skssqq");
            Date endDate = (Date) dObj.get("skssqz");
            String type = dObj.getString("type");
            // Base data history is kept only for declaration types that start with zzs or qysds,
            // after trimming; other types are skipped.
            if (StringUtils.trimToEmpty(type).startsWith("zzs") || StringUtils.trimToEmpty(type).startsWith("qysds")) {
                BaseDataHistoryService.saveBaseDataHistory(orgId, startDate, endDate);
            }
        }

        view.showSuccessNotification(ResManager.loadKDString("提交成功。", "DeclareUtils_2", "taxc-bdtaxr-common"));
        return true;
    }

    /**
     * @param pklist       主键列表
     * @param operationKey 操作类型
     * @param entryName    表单主实体名
     * @param isQueryList  判断是否在列表界面
     * @return 提交操作结果
     */
    public static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entryName, boolean isQueryList) {
        // Unlike the view-based overloads, this one returns its outcome as a ValidDataResultVo,
        // and msg keeps only the last rejection text.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        String msg = "";

        // isQueryList only chooses the wording: from a list, an empty load means nothing was
        // selected; from a report, it means the data was removed or reset.
        if (loadResult == null || loadResult.length < 1) {
            if (isQueryList) {
                msg = ResManager.loadKDString("请先选择要执行的数据。", "DeclareUtils_3", "taxc-bdtaxr-common");
            } else {
                msg = ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "DeclareUtils_4", "taxc-bdtaxr-common");
            }
            return ValidDataResultVo.fail(msg);
        }

        for (DynamicObject obj : loadResult) {
            String billstatus = obj.getString("billstatus");
            String declareStatus = obj.getString("declarestatus");
            String datatype = obj.getString("datatype");
            // Logs the three status fields joined with no separator, e.g. "Aediting1" for
            // billstatus A, declarestatus editing, datatype 1.
            logger.info("billstatusdeclarestatusdatatype: " + (billstatus + declareStatus + datatype));

            // undoCondition decides from billstatus, the operation, datatype and declarestatus; a
            // record that passes is processed and one that fails only adds a message.
            if (undoCondition(billstatus, operationKey, datatype, declareStatus)) {
                updateList.add(obj);
                String billno = obj.getString("billno");
                String nsrtype = obj.getString("type");
                logger.info("billstatusdeclarestatusdatatype: " + (billstatus + declareStatus + datatype));
                // The dialog call for zzs and qysds types happens while records are still being
                // filtered, before the operation has run. TemplateEnum must resolve the type,
                // because getDeclarePage is called on its result.
                if (StringUtils.trimToEmpty(nsrtype).startsWith("zzs")) {
                    OperatorDialogUtils.operateDialog("zzs", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(), OperateCodeEnum.getByCode(operationKey), String.format(ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "DeclareUtils_6", "taxc-bdtaxr-common"), billno, OperateCodeEnum.getByCode(operationKey)));
                } else if (StringUtils.trimToEmpty(nsrtype).startsWith("qysds")) {
                    OperatorDialogUtils.operateDialog("qysds", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(), OperateCodeEnum.getByCode(operationKey), String.format(ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "DeclareUtils_6", "taxc-bdtaxr-common"), billno, OperateCodeEnum.getByCode(operationKey)));
                }
            } else {
                // The org name read here is the display name used in the rejection messages, so a
                // rejected record must have an org.
                String nsrmc = obj.getDynamicObject("org").getString("name");
                // For tcret_declare_main the generic duplicate text is replaced by a more specific
                // one when unaudit hits a declared record or a record in state B.
                if ("tcret_declare_main".equals(entryName)) {
                    String billno = obj.getString("billno");
                    msg = String.format(ResManager.loadKDString("%1$s组织%2$s编号申报表已提交审批，请勿重复操作。", "DeclareUtils_7", "taxc-bdtaxr-common"), nsrmc, billno);
                    if (StringUtils.equals(UNAUDIT, operationKey) && "declared".equals(declareStatus)) {
                        msg = String.format(ResManager.loadKDString("%1$s组织%2$s编号申报表已申报，不能反审核。", "DeclareUtils_8", "taxc-bdtaxr-common"), nsrmc, billno);
                    } else if (StringUtils.equals(UNAUDIT, operationKey) && "B".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("%1$s组织%2$s编号请先提交审核。", "DeclareUtils_9", "taxc-bdtaxr-common"), nsrmc, billno);
                    }
                    logger.info("billstatusdeclarestatusdatatype: " + (billstatus + declareStatus + datatype));
                } else {
                    Date skssqq = obj.getDate("skssqq");
                    // All other entities get their text from undoMsg, which uses the period start
                    // formatted as yyyy-MM.
                    msg = undoMsg(billstatus, operationKey, datatype, declareStatus, nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                }
            }
        }
        logger.info("updateList:" + updateList.toString());
        // An empty list means every record failed undoCondition, and the last message is returned
        // as the failure.
        if (CollectionUtils.isEmpty(updateList)) {
            return ValidDataResultVo.fail(msg);
        }

        // Only does anything on unaudit: records with a tax refund application are removed from
        // updateList in place, and their bill numbers collect in builderstr.
        StringBuilder builderstr = checkTaxRefundApply(updateList, operationKey);
        // When the risk check fails, its message is appended and updateList is replaced by the
        // list the result carries. All later steps work on that list.
        TaxResult<List<DynamicObject>> riskControlResult = RiskControlUtils.checkRiskControlResult(updateList, operationKey, entryName);
        logger.info("风控接口调用结果：", riskControlResult.isSuccess());
        if (!riskControlResult.isSuccess()) {
            builderstr.append(riskControlResult.getMessage()).append(SEPARATOR);
            updateList = (List<DynamicObject>) riskControlResult.getData();
        }
        // Stops only when both checks together left nothing to process and produced a message; an
        // empty list with no message carries on to the later steps.
        if (updateList.size() == 0 && StringUtil.isNotBlank(builderstr)) {
            return ValidDataResultVo.fail(builderstr.toString());
        }
        QFilter qFilter1 = new QFilter("entrabill", "=", entryName);
        QFilter qFilter2 = new QFilter("enable", "=", "enable");
        // Same workflow detection as above, but keyed by the caller's entity, so each entity can
        // have its own process.
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[]{qFilter1, qFilter2});
        if (processdefinition != null) {
            try {
                // This overload passes the loaded objects themselves; an exception from the
                // operation is logged and turned into a failure carrying its message.
                OperationResult result = OperationServiceHelper.executeOperate(operationKey, entryName, updateList.toArray(new DynamicObject[]{}), OperateOption.create());
                logger.info("DeclareUtils中工作流返回结果为：{},{},{}", result, operationKey, entryName);
                if (!result.isSuccess()) {
                    return ValidDataResultVo.fail(result.getMessage(), result);
                }
            } catch (Exception e) {
                logger.error(String.format("workflowError:%s", e.getMessage()));
                return ValidDataResultVo.fail(String.valueOf(e.getMessage()));
            }
        } else {
            // With no workflow, the status fields are set directly; see updateData for the state
            // each operation leads to.
            updateData(updateList, operationKey);
        }

        // A prepay bill shares its ids with tcvat_nsrxx records, so the same ids are loaded from
        // tcvat_nsrxx and given the same status change.
        if ("tcvat_prepay_declare_bill".equals(entryName)) {
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType("tcvat_nsrxx");
            List<Long> ids = updateList.stream().map(u -> u.getLong("id")).collect(Collectors.toList());
            DynamicObject[] mainData = BusinessDataServiceHelper.load(ids.toArray(), mainEntity);
            updateData(Arrays.asList(mainData), operationKey);
        }
        // saveRuleHistory does something only for submit, so for the other operations this call
        // changes nothing.
        saveRuleHistory(operationKey, entryName, updateList.toArray(new DynamicObject[]{}));
        // 审核通知运营刷新数据
        if (AUDIT.equals(operationKey) || UNAUDIT.equals(operationKey)) {
            // Passes the original loadResult array, including any records that were filtered out,
            // with no list entity name. The objects are not reloaded after the operation.
            refreshElement(loadResult, operationKey, null);
            // Sends tax refund messages for every zzs-type record in loadResult, on audit as well
            // as on unaudit.
            createTaxRefund(loadResult, operationKey);
        }
        // Fires the declare main change event for the records that went through, mapping the
        // operation key with DeclareOperationEnum.
        if (EmptyCheckUtils.isNotEmpty(updateList)) {
            DynamicObject[] saveObjects = updateList.toArray(new DynamicObject[updateList.size()]);
            // 更新申报事项信息表
            DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operationKey));
        }
        // Collected before the final check, but returned only when builderstr is blank; otherwise
        // the partial success is reported as a failure.
        List<Object> successPkids = updateList.stream().map(s -> s.get("id")).collect(Collectors.toList());
        if (StringUtil.isNotBlank(builderstr)) {
            return ValidDataResultVo.fail(builderstr.toString());
        }
        return ValidDataResultVo.success(ResManager.loadKDString("操作成功。", "DeclareUtils_10", "taxc-bdtaxr-common"), successPkids);
    }

    /**
     * @param pklist         主键列表
     * @param operationKey   操作类型
     * @param entryName      表单主实体名
     * @param isQueryList    判断是否在列表界面
     * @param listEntityName 列表表单标识
     * @return 审核操作结果
     */
    public static ValidDataResultVo submit(List<Object> pklist, String operationKey, String entryName, boolean isQueryList, String listEntityName) {
        // Same flow as the four-argument overload, except that messages pile up in a StringBuilder
        // so every rejected record is reported, and listEntityName goes into the refresh messages.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        StringBuilder msg = new StringBuilder();

        if (loadResult == null || loadResult.length < 1) {
            if (isQueryList) {
                msg.append(ResManager.loadKDString("请先选择要执行的数据。", "DeclareUtils_3", "taxc-bdtaxr-common"));
            } else {
                msg.append(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "DeclareUtils_4", "taxc-bdtaxr-common"));
            }
            return ValidDataResultVo.fail(msg.toString());
        }

        for (DynamicObject obj : loadResult) {
            String billstatus = obj.getString("billstatus");
            String declareStatus = obj.getString("declarestatus");
            String datatype = obj.getString("datatype");
            logger.info("billstatusdeclarestatusdatatype: " + (billstatus + declareStatus + datatype));
            if (undoCondition(billstatus, operationKey, datatype, declareStatus)) {
                updateList.add(obj);
                String billno = obj.getString("billno");
                String nsrtype = obj.getString("type");
                logger.info("billstatusdeclarestatusdatatype: " + (billstatus + declareStatus + datatype));
                if (StringUtils.trimToEmpty(nsrtype).startsWith("zzs")) {
                    OperatorDialogUtils.operateDialog("zzs", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(),
                            OperateCodeEnum.getByCode(operationKey), String.format(ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "DeclareUtils_6", "taxc-bdtaxr-common"), billno, OperateCodeEnum.getByCode(operationKey)));
                } else if (StringUtils.trimToEmpty(nsrtype).startsWith("qysds")) {
                    OperatorDialogUtils.operateDialog("qysds", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(),
                            OperateCodeEnum.getByCode(operationKey), String.format(ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "DeclareUtils_6", "taxc-bdtaxr-common"), billno, OperateCodeEnum.getByCode(operationKey)));
                }
            } else {
                String nsrmc = obj.getDynamicObject("org").getString("name");
                if ("tcret_declare_main".equals(entryName)) {
                    String billno = obj.getString("billno");
                    // For tcret_declare_main the generic line is always appended first, so an
                    // unaudit of a declared record reports two lines for the same bill.
                    msg.append(String.format(ResManager.loadKDString("%1$s组织%2$s编号申报表已提交审批，请勿重复操作。", "DeclareUtils_7", "taxc-bdtaxr-common"), nsrmc, billno)).append(SEPARATOR);
                    if (StringUtils.equals(UNAUDIT, operationKey) && "declared".equals(declareStatus)) {
                        msg.append(String.format(ResManager.loadKDString("%1$s组织%2$s编号申报表已申报，不能反审核。", "DeclareUtils_8", "taxc-bdtaxr-common"), nsrmc, billno)).append(SEPARATOR);
                    } else if (StringUtils.equals(UNAUDIT, operationKey) && "B".equals(billstatus)) {
                        msg.append(String.format(ResManager.loadKDString("%1$s组织%2$s编号请先提交审核。", "DeclareUtils_9", "taxc-bdtaxr-common"), nsrmc, billno)).append(SEPARATOR);
                    }
                    logger.info("billstatusdeclarestatusdatatype: " + (billstatus + declareStatus + datatype));
                } else {
                    Date skssqq = obj.getDate("skssqq");
                    // Each undoMsg text ends with SEPARATOR, so n rejected records give n lines.
                    msg.append(undoMsg(billstatus, operationKey, datatype, declareStatus, nsrmc, DateUtils.format(skssqq, "yyyy-MM"))).append(SEPARATOR);
                }
            }
        }
        logger.info("updateList:" + updateList.toString());
        if (CollectionUtils.isEmpty(updateList)) {
            return ValidDataResultVo.fail(msg.toString());
        }

        StringBuilder builderstr = checkTaxRefundApply(updateList, operationKey);
        TaxResult<List<DynamicObject>> riskControlResult = RiskControlUtils.checkRiskControlResult(updateList, operationKey, entryName);
        logger.info("风控接口调用结果：", riskControlResult.isSuccess());
        if (!riskControlResult.isSuccess()) {
            builderstr.append(riskControlResult.getMessage()).append(SEPARATOR);
            updateList = (List<DynamicObject>) riskControlResult.getData();
        }
        if (updateList.size() == 0 && StringUtil.isNotBlank(builderstr)) {
            return ValidDataResultVo.fail(builderstr.toString());
        }
        QFilter qFilter1 = new QFilter("entrabill", "=", entryName);
        QFilter qFilter2 = new QFilter("enable", "=", "enable");
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id", new QFilter[]{qFilter1, qFilter2});
        // Ids are computed once here; the workflow operation and the prepay tcvat_nsrxx load both
        // use them.
        List<Long> ids = updateList.stream().map(u -> u.getLong("id")).collect(Collectors.toList());
        if (processdefinition != null) {
            try {
                // Unlike the four-argument overload, the operation is run by primary key rather
                // than on the loaded objects.
                OperationResult result = OperationServiceHelper.executeOperate(operationKey, entryName, ids.toArray(), OperateOption.create());
                logger.info("DeclareUtils中工作流返回结果为：{},{},{}", result, operationKey, entryName);
                if (!result.isSuccess()) {
                    return ValidDataResultVo.fail(result.getMessage(), result);
                }
            } catch (Exception e) {
                logger.error(String.format("workflowError:%s", e.getMessage()));
                return ValidDataResultVo.fail(String.valueOf(e.getMessage()));
            }
        } else {
            updateData(updateList, operationKey);
        }

        if ("tcvat_prepay_declare_bill".equals(entryName)) {
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType("tcvat_nsrxx");
            DynamicObject[] mainData = BusinessDataServiceHelper.load(ids.toArray(), mainEntity);
            updateData(Arrays.asList(mainData), operationKey);
        }
        saveRuleHistory(operationKey, entryName, updateList.toArray(new DynamicObject[]{}));
        // 审核通知运营刷新数据
        if (AUDIT.equals(operationKey) || UNAUDIT.equals(operationKey)) {
            // Reloaded after the update so the MQ messages and refund messages carry the saved
            // status instead of the pre-operation snapshot.
            loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
            refreshElement(loadResult, operationKey, listEntityName);
            createTaxRefund(loadResult, operationKey);
        }
        if (EmptyCheckUtils.isNotEmpty(updateList)) {
            DynamicObject[] saveObjects = updateList.toArray(new DynamicObject[updateList.size()]);
            // 更新申报事项信息表
            DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operationKey));
        }
        List<Object> successPkids = updateList.stream().map(s -> s.get("id")).collect(Collectors.toList());
        if (StringUtil.isNotBlank(builderstr)) {
            return ValidDataResultVo.fail(builderstr.toString());
        }
        return ValidDataResultVo.success(ResManager.loadKDString("操作成功。", "DeclareUtils_10", "taxc-bdtaxr-common"), successPkids);
    }

    /**
     * 反审核时校验是否存在留抵退税申请表，存在则移出待处理列表
     */
    private static StringBuilder checkTaxRefundApply(List<DynamicObject> loadResult, String operationKey) {
        // The returned builder is empty for any operation other than unaudit, and the callers then
        // append risk messages to it.
        StringBuilder builderstr = new StringBuilder();
        // Only unaudit is blocked by a refund application; submit, unsubmit and audit leave the
        // list untouched.
        if (!UNAUDIT.equals(operationKey)) {
            return builderstr;
        }
        Iterator<DynamicObject> iterator = loadResult.iterator();
        while (iterator.hasNext()) {
            DynamicObject entity = iterator.next();
            String entityType = entity.getString("type");
            // Only the four general-taxpayer and head-office VAT types are checked; every other
            // type stays in the list.
            if (!ybnsrAndZjg(entityType)) {
                continue;
            }
            // Looks for an application of the same org whose period lies inside this record's
            // skssqq to skssqz range.
            DynamicObject taxRefundApply = queryTaxRefundApply(entity.getDynamicObject("org").getLong("id"), entity.getDate("skssqq"), entity.getDate("skssqz"));
            if (null == taxRefundApply) {
                continue;
            }
            // Messages are concatenated with no separator, e.g. "X:...Y:..." for two bills.
            builderstr.append(String.format(ResManager.loadKDString("%s:存在留抵退税申请表。", "DeclareUtils_11", "taxc-bdtaxr-common"), entity.getString("billno")));
            // Removing through the iterator changes the list the caller passed in, which is how
            // blocked records drop out of the later steps.
            iterator.remove();
        }
        return builderstr;
    }

    /**
     * 增值税申报表发送留抵退税消息
     */
    public static void createTaxRefund(DynamicObject[] loadResult, String operationKey) {
        // Runs on whatever array it is given, so callers decide whether filtered-out records also
        // get a message.
        for (DynamicObject entity : loadResult) {
            String entityType = entity.getString("type");
            // The value stored under "zzs" is cast to Object[], and a record is sent only when its
            // type is one of those values.
            if (!Arrays.asList((Object[]) TemplateTypeConstant.getTypeMap().get("zzs")).contains(entityType)) {
                continue;
            }
            // The period is widened to whole months: a start within a month becomes that month's
            // first day, and an end becomes its month's last day.
            DeclareMQMessage message = DeclareMQSender.buildMessage(entity,
                    DateUtils.getFirstDateOfMonth(entity.getDate("skssqq")),
                    DateUtils.getLastDateOfMonth(entity.getDate("skssqz")),
                    DeclareMQType.DECLARE.name(), operationKey);
            // The message is serialized to JSON and sent to the taxc.tcvat.formplugin.taxrefund
            // destination, one message per record.
            DeclareMQSender.send("taxc.tcvat.formplugin.taxrefund", JsonUtil.toJson(message));
        }
    }

    /**
     * 一般纳税人和总机构
     */
    private static boolean ybnsrAndZjg(String entityType) {
        // Exact string matches only; a null or padded type returns false.
        return "zzsybnsr".equals(entityType)
                || "zzsybnsr_ybhz".equals(entityType)
                || "zzsybnsr_yz_zjg".equals(entityType)
                || "zzsybnsr_hz_zjg".equals(entityType);
    }

    /**
     * 查询留抵退税申请表
     *
     * @param orgid   组织
     * @param skssqq  开始日期
     * @param skssqz  结束日期
     * @return 结果
     */
    public static DynamicObject queryTaxRefundApply(Long orgid, Date skssqq, Date skssqz) {
        // A match needs the same org, a start on or after skssqq, an end on or before skssqz, and
        // the type tcvat_taxrefund.
        QFilter filter = new QFilter("org", "=", orgid)
                .and("skssqq", ">=", skssqq)
                .and("skssqz", "<=", skssqz)
                .and("type", "=", "tcvat_taxrefund");
        // Loads only billstatus and the entry rows with their bljd field; callers treat a null
        // result as no application.
        return BusinessDataServiceHelper.loadSingle("tcvat_tax_refund_apply",
                "billstatus,entryentity,entryentity.bljd",
                new QFilter[]{filter});
    }

    /**
     * 提交时保存基础资料历史
     */
    public static void saveRuleHistory(String operationKey, String entryName, DynamicObject[] updateList) {
        // History is saved only on submit, and never for prepay bills or tcret_declare_main, which
        // have no zzs or qysds type here.
        if (StringUtils.equals(SUBMIT, operationKey)
                && !"tcvat_prepay_declare_bill".equals(entryName)
                && !"tcret_declare_main".equals(entryName)) {
            for (DynamicObject dObj : updateList) {
                DynamicObject org = dObj.getDynamicObject("org");
                long orgId = org.getLong("id");
                Date startDate = (Date) dObj.get("skssqq");
                Date endDate = (Date) dObj.get("skssqz");
                String type = dObj.getString("type");
                // The same zzs and qysds prefix rule as in the first submit overload.
                if (StringUtils.trimToEmpty(type).startsWith("zzs") || StringUtils.trimToEmpty(type).startsWith("qysds")) {
                    BaseDataHistoryService.saveBaseDataHistory(orgId, startDate, endDate);
                }
            }
        }
    }

    private static boolean undoCondition(String billstatus, String operationKey, String datatype, String declareStatus) {
        // Unaudit is allowed only from C, for data that was not downloaded from the tax bureau
        // (datatype other than "3"), and only while declarestatus is editing or declarefailed.
        boolean declareCondition = "C".equals(billstatus) && !"3".equals(datatype) && StringUtils.equals(UNAUDIT, operationKey)
                && ("editing".equals(declareStatus) || "declarefailed".equals(declareStatus));
        // The allowed transitions are: submit from A, audit from B, unsubmit from B, or the
        // unaudit rule above. Example: billstatus B with submit returns false and leads to a
        // rejection message.
        if (("A".equals(billstatus) && StringUtils.equals(SUBMIT, operationKey))
                || ("B".equals(billstatus) && StringUtils.equals(AUDIT, operationKey))
                || ("B".equals(billstatus) && StringUtils.equals(UNSUBMIT, operationKey)) || declareCondition) {
            return true;
        }
        return false;
    }

    /**
     * Starts from the generic duplicate text and replaces it with the first matching specific
     * case, so the order of the checks sets which message wins.
     */
    private static String undoMsg(String billstatus, String operationKey, String datatype, String declareStatus, String nsrmc, String skssqq) {
        logger.info("billstatusdeclarestatusdatatype: " + (billstatus + declareStatus + datatype));
        String msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交审批，请勿重复操作。", "DeclareUtils_12", "taxc-bdtaxr-common"), nsrmc, skssqq);
        // A declaration that is already in the filing process (declared, declaring, submitted or
        // importing) is reported before any billstatus check. Example: unaudit on C with declaring
        // gives this message.
        if (StringUtils.equals(UNAUDIT, operationKey) && ("declared".equals(declareStatus) || "declaring".equals(declareStatus) || "submitted".equals(declareStatus) || "importing".equals(declareStatus))) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期申报表已提交申报，不能反审核。", "DeclareUtils_13", "taxc-bdtaxr-common"), nsrmc, skssqq);
        } else if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus))) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期请先提交审核。", "DeclareUtils_14", "taxc-bdtaxr-common"), nsrmc, skssqq);
        } else if (StringUtils.equals(UNAUDIT, operationKey) && "3".equals(datatype)) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:税局下载的申报表不允许反审核。", "DeclareUtils_15", "taxc-bdtaxr-common"), nsrmc, skssqq);
        } else if (StringUtils.equals(AUDIT, operationKey) && "A".equals(billstatus)) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能审核。", "DeclareUtils_16", "taxc-bdtaxr-common"), nsrmc, skssqq);
        } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
            msg = String.format(ResManager.loadKDString("“%1$s”组织“%2$s”属期:单据状态必须为已提交才能撤销。", "DeclareUtils_17", "taxc-bdtaxr-common"), nsrmc, skssqq);
        }
        return msg;
    }

    /**
     * @param view         当前表单
     * @param pklist       主键列表
     * @param operationKey 操作类型
     * @param entryName    表单主实体名
     * @param isQueryList  判断是否在列表界面
     * @return 提交操作结果
     */
    public static boolean submit(IFormView view, List<Object> pklist, String operationKey, String entryName, boolean isQueryList) {
        // The generic view-based overload: it reports through notifications and also applies the
        // app and form workflow mapping from getWorkFlowConfigBill.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
        DynamicObject[] loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
        List<DynamicObject> updateList = new ArrayList<>();
        String msg = "";

        if (loadResult == null || loadResult.length < 1) {
            if (isQueryList) {
                view.showTipNotification(ResManager.loadKDString("请先选择要执行的数据。", "DeclareUtils_3", "taxc-bdtaxr-common"), 2000);
            } else {
                view.showTipNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作。", "DeclareUtils_4", "taxc-bdtaxr-common"), 2000);
            }
            return false;
        }
        for (DynamicObject obj : loadResult) {
            String billstatus = obj.getString("billstatus");
            String declareStatus = obj.getString("declarestatus");
            String datatype = null;
            // 预缴申报单的数据来源固定为1
            if("tcvat_prepay_declare_bill".equals(entryName)){
                datatype = "1";
            }else{
                datatype = obj.getString("datatype");
            }
            if (undoCondition(billstatus, operationKey, datatype, declareStatus)) {
                updateList.add(obj);
                String billno = obj.getString("billno");
                // App id and form id come from the current view, so the dialog is recorded against
                // the page that started the operation, not against entryName.
                String appId = view.getFormShowParameter().getAppId();
                String entityName = view.getFormShowParameter().getFormId();
                // Both the name and the description are built from the OperateCodeEnum value for
                // the operation key.
                String operateName = ResManager.loadKDString(String.format(ResManager.loadKDString("%s", "DeclareUtils_5", "taxc-bdtaxr-common"), OperateCodeEnum.getByCode(operationKey)), "DeclareUtils_5", "taxc-bdtaxr-common");
                String operateDescription = String.format(ResManager.loadKDString("编码为%1$s的申报表%2$s成功。", "DeclareUtils_6", "taxc-bdtaxr-common"), billno, OperateCodeEnum.getByCode(operationKey));
                // 设置操作弹框
                OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber(appId), entityName, operateName, operateDescription);
            } else {
                String nsrmc = obj.getDynamicObject("org").getString("name");
                if ("tcret_declare_main".equals(entryName)) {
                    String billno = obj.getString("billno");
                    msg = String.format(ResManager.loadKDString("%1$s组织%2$s编号申报表已提交审批，请勿重复操作。", "DeclareUtils_7", "taxc-bdtaxr-common"), nsrmc, billno);
                    if (StringUtils.equals(UNAUDIT, operationKey) && "declared".equals(declareStatus)) {
                        msg = String.format(ResManager.loadKDString("%1$s组织%2$s编号申报表已申报，不能反审核。", "DeclareUtils_8", "taxc-bdtaxr-common"), nsrmc, billno);
                    } else if (StringUtils.equals(UNAUDIT, operationKey) && "B".equals(billstatus)) {
                        msg = String.format(ResManager.loadKDString("%1$s组织%2$s编号请先提交审核。", "DeclareUtils_9", "taxc-bdtaxr-common"), nsrmc, billno);
                    }
                } else if ("tcvat_wkpsr_query_list".equals(entryName)) {
                    if (StringUtils.equals(UNAUDIT, operationKey) && ("B".equals(billstatus) || "A".equals(billstatus))) {
                        msg = ResManager.loadKDString("仅支持对已审核的单据进行反审核。", "DeclareUtils_18", "taxc-bdtaxr-common");
                    } else if (StringUtils.equals(SUBMIT, operationKey) && ("B".equals(billstatus) || "C".equals(billstatus))) {
                        msg = ResManager.loadKDString("仅暂存单据方可提交。", "DeclareUtils_19", "taxc-bdtaxr-common");
                    } else if (StringUtils.equals(AUDIT, operationKey) && ("A".equals(billstatus) || "C".equals(billstatus))) {
                        msg = ResManager.loadKDString("仅支持对已提交的单据进行审核。", "DeclareUtils_20", "taxc-bdtaxr-common");
                    } else if (StringUtils.equals(UNSUBMIT, operationKey) && !"B".equals(billstatus)) {
                        msg = ResManager.loadKDString("仅支持对已提交的单据进行撤销。", "DeclareUtils_21", "taxc-bdtaxr-common");
                    }
                }else{
                    Date skssqq = obj.getDate("skssqq");
                    msg = undoMsg(billstatus, operationKey, datatype, declareStatus, nsrmc, DateUtils.format(skssqq, "yyyy-MM"));
                }
            }
        }

        // Shows only the message of the last rejected record, as an error.
        if (CollectionUtils.isEmpty(updateList)) {
            view.showErrorNotification(msg);
            return false;
        }

        StringBuilder builderstr = checkTaxRefundApply(updateList, operationKey);
        TaxResult<List<DynamicObject>> riskControlResult = RiskControlUtils.checkRiskControlResult(updateList, operationKey, entryName);
        logger.info("风控接口调用结果：", riskControlResult.isSuccess());
        if (!riskControlResult.isSuccess()) {
            builderstr.append(riskControlResult.getMessage()).append(SEPARATOR);
            updateList = (List<DynamicObject>) riskControlResult.getData();
        }
        // As in the other overloads, processing stops only when the checks removed every record
        // and left a message.
        if (updateList.size() == 0 && StringUtil.isNotBlank(builderstr)) {
            view.showErrorNotification(builderstr.toString());
            return false;
        }
        //实现工作流相关代码
        String appId = view.getFormShowParameter().getAppId();
        String formId = view.getFormShowParameter().getFormId();
        // Returns null when the app and form pair is not configured, and then only entryName is
        // used in the filter.
        String billList = getWorkFlowConfigBill().get(appId, formId);
        //根据配置项动态设置QFilter
        QFilter qFilter1 = StringUtil.isNotEmpty(billList)
                ? new QFilter("entrabill", "in", Lists.newArrayList(entryName, billList))
                : new QFilter("entrabill", "=", entryName);
        QFilter qFilter2 = new QFilter("enable", "=", "enable");
        // entrabill is also selected so that the operation can run on the entity whose process
        // definition was actually found.
        DynamicObject processdefinition = QueryServiceHelper.queryOne("wf_processdefinition", "id,entrabill", new QFilter[]{qFilter1, qFilter2});
        if (processdefinition == null) {
            updateData(updateList, operationKey);
        } else {
            List<Long> ids = updateList.stream().map(u -> u.getLong("id")).collect(Collectors.toList());
            // When the found definition belongs to the mapped bill, the operation runs on that
            // entity with the ids of the records loaded from entryName. Exceptions are not caught
            // here.
            OperationResult result = OperationServiceHelper.executeOperate(operationKey, processdefinition.getString("entrabill"), ids.toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                view.showOperationResult(result);
                return false;
            }
        }
        //同步更新申报主表数据
        if ("tcvat_prepay_declare_bill".equals(entryName)) {
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType("tcvat_nsrxx");
            // Same id-sharing sync into tcvat_nsrxx as in the other overloads.
            List<Long> ids = updateList.stream().map(u -> u.getLong("id")).collect(Collectors.toList());
            DynamicObject[] mainData = BusinessDataServiceHelper.load(ids.toArray(), mainEntity);
            updateData(Arrays.asList(mainData), operationKey);
        }
        //审核时保存基础资料历史
        if (StringUtils.equals(AUDIT, operationKey)
                && !"tcvat_prepay_declare_bill".equals(entryName)
                && !"tcret_declare_main".equals(entryName)) {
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
        }
        // These two entities get a message naming the operation; an unrecognized key shows
        // nothing, and other entities get a generic success.
        if("tcvat_wkpsr_query_list".equals(entryName)
                || "tcvat_prepay_declare_bill".equals(entryName)){
            if(StringUtils.equals(UNAUDIT,operationKey)){
                view.showSuccessNotification(ResManager.loadKDString("反审核成功。", "DeclareUtils_22", "taxc-bdtaxr-common"));
            }else if(StringUtils.equals(SUBMIT,operationKey)){
                view.showSuccessNotification(ResManager.loadKDString("提交成功。", "DeclareUtils_23", "taxc-bdtaxr-common"));
            }else if(StringUtils.equals(AUDIT,operationKey)){
                view.showSuccessNotification(ResManager.loadKDString("审核成功。", "DeclareUtils_24", "taxc-bdtaxr-common"));
            }
            else if(StringUtils.equals(UNSUBMIT,operationKey)){
                view.showSuccessNotification(ResManager.loadKDString("撤销成功。", "DeclareUtils_25", "taxc-bdtaxr-common"));
            }
        }else{
            view.showSuccessNotification(ResManager.loadKDString("操作成功。", "DeclareUtils_10", "taxc-bdtaxr-common"));
        }
        // 审核通知运营刷新数据
        if (AUDIT.equals(operationKey) || UNAUDIT.equals(operationKey)) {
            // Reloaded so the messages carry the post-operation state. The list form comes from
            // the current form id, and "" is used when the form has no mapping.
            loadResult = BusinessDataServiceHelper.load(pklist.toArray(), mainEntityType);
            DeclareEditAndListEnum declareEditAndListEnum = DeclareEditAndListEnum.valueOfCode(view.getFormShowParameter().getFormId());
            refreshElement(loadResult, operationKey, EmptyCheckUtils.isNotEmpty(declareEditAndListEnum) ? declareEditAndListEnum.getListForm() : "");
            createTaxRefund(loadResult, operationKey);
        }
        if (EmptyCheckUtils.isNotEmpty(updateList)) {
            DynamicObject[] saveObjects = updateList.toArray(new DynamicObject[updateList.size()]);
            // 更新申报事项信息表
            DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(operationKey));
        }
        // Shown after the success notification, so when refund or risk checks removed some records
        // the user sees both, and the method returns false.
        if (StringUtil.isNotBlank(builderstr)) {
            view.showErrorNotification(builderstr.toString());
            return false;
        }
        return true;
    }

    /**
     * Sends one DECLARE message per record, passing entityName through as the list form; it may be
     * null or empty.
     */
    private static void refreshElement(DynamicObject[] loadResult, String operationKey, String entityName) {
        for (DynamicObject entity : loadResult) {
            String entityType = entity.getString("type");
            // For ccxws the child rows are loaded by sbbid equal to the record id and sent
            // together with the main record.
            if ("ccxws".equals(entityType)) {// 财产行为税根据申报表单ID查询申报表的子表
                String sbbid = entity.getString("id");
                DynamicObject[] zbList = BusinessDataServiceHelper.load("tcret_ccxws_zb_hb",
                        "id,ewblxh,ewblname,sbbid,seqno,taxtype,sm,sl,startdate,enddate,jsyj,ynse,jmse,yjse,ybse",
                        new QFilter[]{new QFilter("sbbid", "=", sbbid)});
                DeclareMQSender.sendTcretMQ(entity, zbList, DeclareMQType.DECLARE.name(), operationKey, entityName);
            } else {
                // For every other type, no child rows are sent.
                DeclareMQSender.sendMQ(entity, null, DeclareMQType.DECLARE.name(), operationKey, entityName);
            }
        }
    }

    /**
     * Applies the state transitions when no workflow is configured: audit gives C plus auditor and
     * date, submit gives B, and unsubmit and unaudit give A.
     */
    private static void updateData(List<DynamicObject> updateList, String operationKey) {
        for (DynamicObject obj : updateList) {
            // The checks are separate ifs, but the four keys are distinct, so at most one
            // transition applies; an unknown key changes only the modifier fields.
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
                obj.set("auditdate", null);
                // Unaudit clears the audit stamp: auditdate becomes null and auditor becomes 0L.
                obj.set("auditor", 0L);
            }
            // Modifier and time are set for every record, even when the key matched no transition,
            // and then all records are saved in one call.
            obj.set("modifier", RequestContext.get().getUserId());
            obj.set("modifytime", new Date());
        }
        SaveServiceHelper.save(updateList.toArray(new DynamicObject[]{}));
    }


    /**
     * 申报的时候检测数据是否在审批流中
     */
    public static boolean checkDeclareDataInWorkFlowProcessFinished(String businessKey, String operationKey) {
        // Asks the workflow service for the process status of one business key; the operation key
        // takes no part in the result.
        Map<String, List<BizProcessStatus>> bizProcessStatus = WorkflowServiceHelper.getBizProcessStatus(new String[]{businessKey});
        // true only when no status entry comes back for the key; any returned entry gives false.
        if (EmptyCheckUtils.isEmpty(bizProcessStatus)) {
            return true;
        }
        return false;
    }

    /**
     * 显示风控结果页面
     */
    public static void showRiskDialog(String sbbid, IFormView view) {
        // Opens the risk result form as a modal dialog and passes the declaration id under the
        // sbbid parameter.
        FormShowParameter param = new FormShowParameter();
        // 风控结果界面显示
        param.setFormId("bdtaxr_declare_risk_view");
        // Initial capacity 4 is enough for the single parameter.
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("sbbid", sbbid);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(param);
    }

    /**
     * Localized label for the normal risk result, also used as a reverse key in RISK_CONTENT_MAP.
     */
    public static String getRiskContentNormalStr() {
        return ResManager.loadKDString("正常", "DeclareUtils_26", "taxc-bdtaxr-common");
    }

    public static String getRiskContentAbnormalStr() {
        return ResManager.loadKDString("异常", "DeclareUtils_27", "taxc-bdtaxr-common");
    }

    /**
     * Maps both ways: from code to localized label and from label back to code, so one lookup
     * serves display and parsing.
     */
    public static Map<String, String> RISK_CONTENT_MAP = new HashMap<>(4);

    static {
        // Static initializers run in source order, so the map already exists when this block fills
        // it at class load.
        RISK_CONTENT_MAP.put("normal", getRiskContentNormalStr());
        RISK_CONTENT_MAP.put("abnormal", getRiskContentAbnormalStr());
        RISK_CONTENT_MAP.put(getRiskContentNormalStr(), "normal");
        RISK_CONTENT_MAP.put(getRiskContentAbnormalStr(), "abnormal");
    }

    /**
     * 获取申报表或草稿的单据编号
     */
    public static String getBillNo(String orgid, Date startDate, Date endDate, String type) {
        // An existing tcvat_nsrxx record for the same org, period and type wins; a draft number is
        // generated only when none exists.
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, type);
        if (declareMain != null) {
            return declareMain.getString("billno");
        }
        // 按申报类型生成草稿编号
        switch (type) {
            case "qysdsjb":
            case "qysds_hdzs_jb":
                return generateDraftNo("tccit_query_report", orgid);
            case "qysdsnb":
            case "qysdsnb_fzjg":
            case "qysds_hdzs_nb":
                return generateDraftNo("tccit_quarterly_report", orgid);
            // 增值税
            case "zzsybnsr":
                return generateDraftNo("tcvat_zzs_declare_list", orgid);
            case "zzsxgmnsr":
                String billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                // Every occurrence of "VAT" in the generated number is replaced, so the
                // small-scale type gets "VATSS" where the general number has "VAT".
                return billno.replace("VAT", "VATSS");
            case "zzsybnsr_ybhz":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VATSUM");
            case "zzsybnsr_hz_zjg":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VAT-HZ");
            case "zzsybnsr_yz_zjg":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                // The withholding head-office and branch types share one generated sequence and
                // differ only in the text that replaces "VAT".
                return billno.replace("VAT", "VAYSUM-HOYZ");
            case "zzsybnsr_yz_fzjg":
                billno = generateDraftNo("tcvat_zzs_declare_list", orgid);
                return billno.replace("VAT", "VAYSUM-BOYZ");
            // Ledger drafts use the unissued-income list's own numbering, with no replacement.
            case "zzstz":
                return generateDraftNo("tcvat_wkpsr_query_list", orgid);
        }
        return null;
    }

    private static String generateDraftNo(String entityName, String orgid) {
        // Delegates to DeclareServiceHelper with no second argument, so the number depends only on
        // the entity and the org.
        return DeclareServiceHelper.generateSBBNo(entityName, null, orgid);
    }

    /**
     * 查询组织在指定属期和类型下的申报主表
     */
    private static DynamicObject getDeclareMain(String orgid, Date startDate, Date endDate, Object type) {
        // orgid must be numeric text, or Long.valueOf throws NumberFormatException.
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        // The period must match exactly on both bounds; a record with an overlapping but different
        // period is not found.
        QFilter q2 = new QFilter("skssqq", "=", startDate);
        QFilter q3 = new QFilter("skssqz", "=", endDate);
        QFilter q4 = new QFilter("type", "=", type);
        // Returns only id, billstatus, billno and zerodeclare; callers that need other fields must
        // load them separately.
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_nsrxx",
                "id,billstatus,billno,zerodeclare", new QFilter[]{q1, q2, q3, q4});
        return object;
    }

    /**
     * 根据单据状态
     * 弹出不同的页面（编辑页面、查询页面）
     */
    public static void showDeclarePage(String type, Map<String, Object> customParams,
                                       String declarestatus, DynamicObject object, IFormView view) {
        FormShowParameter param = new FormShowParameter();
        // The page ids come from the TemplateEnum for the type, which must exist for every path
        // below.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        // object may be null, for example when nothing has been declared yet; datatype and
        // billstatus then stay null and the edit page is chosen.
        String datatype = object != null ? object.getString("datatype") : null;
        String billstatus = object != null ? object.getString("billstatus") : null;
        // For ccxws, imported data (datatype "2") follows the declared-page branch even when it
        // has not been declared.
        if ("ccxws".equals(type)) {
            if ("declared".equals(declarestatus)
                    || "2".equals(datatype)) {
                // 导入且暂存的数据打开导入编辑页面
                if ("2".equals(datatype)
                        && "A".equals(billstatus)) {
                    param.setFormId("tcret_declare_import_edit");
                } else {
                    param.setFormId(templateEnum.getDeclareShowPage());
                    param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type)
                            + DeclareConstant.getDeclaredDatdCn());
                }
            } else {
                param.setFormId(templateEnum.getDeclarePage());
            }
        } else {
            // For other types, only a declared status opens the query page, and declare request
            // data from the record is added to customParams.
            if ("declared".equals(declarestatus)) {
                // 已申报打开查询页面
                param.setFormId(templateEnum.getDeclareShowPage());
                param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type)
                        + DeclareConstant.getDeclaredDatdCn());
                DeclareCustomParamsHelper.setDeclareRequestData(object, customParams);
            } else {
                param.setFormId(templateEnum.getDeclarePage());
            }
        }
        param.setCustomParams(customParams);
        // Every path opens the chosen form in a new main tab and reuses the caller's customParams
        // map, which may have been changed above.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(param);
    }

    /**
     * 获取报表的版本类型
     *
     * @param reportId  申报表ID
     * @param mainTable 申报表编码
     */
    public static String getVersionType(String reportId, String mainTable) {
        // Only tcvat_nsrxx has a version type; every other table gives "".
        if (!"tcvat_nsrxx".equals(mainTable)) {
            return "";
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(mainTable, "versiontype", new QFilter[]{new QFilter("id", "=", Long.valueOf(reportId))});
        // A missing record counts as zcsb; a non-numeric reportId throws from Long.valueOf before
        // the query.
        return null == dynamicObject ? "zcsb" : dynamicObject.getString("versiontype");
    }

    /**
     * 只有“申报成功”的数据，才能作废或更正申报；作废申报还要求“未缴款”或“无需缴款”、未生成凭证且不是更正申报
     */
    public static String checkGzZfInfo(String operateKey, Object pkValue) {
        // Returns null when the operation may go ahead, otherwise the first rule the record
        // breaks; the record must exist, since its fields are read without a null check.
        DynamicObject declares = BusinessDataServiceHelper.loadSingle(pkValue, "tcvat_nsrxx");
        String declarestatus = declares.getString("declarestatus");// 申报状态
        String paystatus = declares.getString("paystatus");// 列表申报缴款状态
        // Any key other than "invalid" is treated as a correction in the message text.
        String keyStr = "invalid".equals(operateKey)
                ? ResManager.loadKDString("作废", "DeclareUtils_28", "taxc-bdtaxr-common")
                : ResManager.loadKDString("更正", "DeclareUtils_29", "taxc-bdtaxr-common");
        if (!"declared".equals(declarestatus)) {
            return String.format(ResManager.loadKDString("只有“申报成功”的数据，才能%s申报。", "DeclareUtils_30", "taxc-bdtaxr-common"), keyStr);
        }
        // Correction only needs a declared status; voiding also checks payment status, vouchers
        // and version type, in that order.
        if ("invalid".equals(operateKey)) {// 只有作废才走之后逻辑
            // Example: paystatus paid makes this condition true and returns the
            // voiding-not-allowed message.
            if (!"unpaid".equals(paystatus) && !"nopay".equals(paystatus)) {
                return ResManager.loadKDString("只有“未缴款”或“无需缴款”的数据，才能作废申报。", "DeclareUtils_31", "taxc-bdtaxr-common");
            }
            if (judgeGenerCert(pkValue.toString())) {
                return ResManager.loadKDString("税金缴纳单已生成凭证，请先删除凭证再操作。", "DeclareUtils_32", "taxc-bdtaxr-common");
            }
            if ("gzsb".equals(declares.getString("versiontype"))) {
                return ResManager.loadKDString("版本类型为“更正申报”的数据不支持“作废申报”。", "DeclareUtils_33", "taxc-bdtaxr-common");
            }
        }
        return null;
    }

    /**
     * 判断税金缴纳记录是否已生成凭证
     */
    public static boolean judgeGenerCert(String sbbid) {
        // true when at least one payment record for the declaration id has isvoucher "1".
        QFilter filter = new QFilter("sbbid", "=", sbbid).and("isvoucher", "=", "1");
        return QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{filter});
    }

    /**
     * 转换属期日期，与定期定额申报期限做转换
     */
    public static String convertDate2DeadLine(Date startdate, Date enddate) {
        if (startdate != null && enddate != null) {
            // Uses only the month values from DateUtils, not the years, and takes their absolute
            // difference.
            int monthDiff = Math.abs(DateUtils.getMonthOfDate(startdate) - DateUtils.getMonthOfDate(enddate));
            // Equal dates are checked first, so a single-day period gives acsb even though its
            // month difference is 0.
            if (startdate.compareTo(enddate) == 0) {
                return "acsb";
            } else if (monthDiff == 0) {
                return "aysb";
            } else if (monthDiff == 2) {
                return "ajsb";
            }
        }
        // Any other difference, or a null date, gives "".
        return "";
    }
}
