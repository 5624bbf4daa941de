/*
 * Handles deletion of tax declaration records. A validator rejects correction declarations, i.e.
 * records whose versiontype is gzsb. Inside the transaction, each record is reloaded, per-tax
 * message data is snapshotted for some template types, status and declaration detail data are
 * cleared, and prepaid bills are unlinked for certain VAT types. After the transaction, each
 * success gets a before-delete MQ message and a draft rollback. Then risk items, entry rows and
 * workflow objects are removed and a main-table change event is fired. successObj and
 * successBeforeDeleteEntryData carry state from the transaction phase to the after phase.
 */
package kd.taxc.bdtaxr.common.taxdeclare.opplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.enums.DraftMatchDeclareEnum;
import kd.taxc.bdtaxr.common.enums.ZspmEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQMessageData;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.IStatusService;
import kd.taxc.bdtaxr.common.taxdeclare.StatusServiceFactory;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareQueryListOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(DeclareQueryListOp.class);
    /**
     * Holds the declarations that passed every step of beginOperationTransaction, in input order.
     */
    private List<DynamicObject> successObj = Lists.newArrayList();

    /**
     * Holds message data captured before deletion, keyed by the declaration id string. Only ccxws
     * and the two qtsf template types put entries here, so a lookup for any other record returns
     * null.
     */
    private Map<String, List<DeclareMQMessageData>> successBeforeDeleteEntryData = new HashMap<>(16);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads versiontype with the data entities so the validator below can read it.
        e.getFieldKeys().add("versiontype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();
                if ("delete".equals(operateKey)) {
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject data = dataEntity.getDataEntity();
                        if (!data.containsProperty("versiontype")) {
                            return;
                        }
                        String versiontype = data.getString("versiontype");
                        // 申报单不允许删除更正申报
                        if ("gzsb".equals(versiontype)) {
                            // Reports a fatal validation error for this entity, so a correction
                            // declaration is not deleted.
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("更正申报的数据不允许删除。", "DeclareQueryListOp_0", "taxc-bdtaxr-common", new Object[0]));
                        }
                    }

                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            for (DynamicObject entity : successObj) {
                //调用元素刷新接口
                callElementFresh(entity, operationKey, successBeforeDeleteEntryData.get(entity.getString("id")));
                //申报单删除之后，草稿数据重新修改为未申报状态
                revWriteDraft(entity);
            }
            // Ids come from getLong and are boxed into a set, so duplicate declarations yield one
            // id each for the clean-up steps below.
            Set<Object> sbbids = successObj.stream().map(a -> a.getLong("id")).collect(Collectors.toSet());
            new DeclareService().deleteRiskItem(sbbids);
            //附表删除
            deleteTamEntry(sbbids);
            // Failures while abandoning workflow objects are logged and do not stop the main-table
            // change event that follows.
            try {
                // 清理关联流程中的流程对象
                sbbids.stream().forEach(s -> WorkflowServiceHelper.abandonByBusienssKey(s.toString()));
            } catch (Exception ex) {
                logger.error(ex);
            }

            //通知申报主表变更
            DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(e.getDataEntities(), DeclareOperationEnum.getEnumByKey(operationKey));
        }
    }

    private void deleteTamEntry(Set<Object> sbbIds) {
        try {
            if (EmptyCheckUtils.isNotEmpty(sbbIds)) {
                // Removes tam_declare_entry rows whose id is one of the deleted declaration ids.
                // Any error is logged and swallowed.
                QFilter qFilter = new QFilter("id", QCP.in, sbbIds);
                DeleteServiceHelper.delete("tam_declare_entry", qFilter.toArray());
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * 申报单删除，服务平台草稿数据回写
     */
    protected void revWriteDraft(DynamicObject entity) {
        // Only these template types have a service-platform draft written back. Any other type
        // returns without touching data.
        List<String> declareTypes = Arrays.asList("qysdsjb", "qysds_hdzs_jb",
                "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb",
                "zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg",
                "zzsybnsr_yz_zjg","zzsybnsr_yz_fzjg","zzsyjskb", "ccxws");
        if (declareTypes.contains(entity.getString("type"))) {
            Date skssqq = entity.getDate("skssqq");
            Date skssqz = entity.getDate("skssqz");
            String declareType = entity.getString("type");
            Long orgId = entity.getDynamicObject("org").getLong("id");
            // Finds the draft with the same period start and end, the same org, purpose nssb, and
            // the draft template type that DraftMatchDeclareEnum maps from the declaration type.
            // Only id, isdeclare and sbbno are loaded.
            DynamicObject object = BusinessDataServiceHelper.loadSingle("tctb_draft_main", "id,isdeclare,sbbno",
                    new QFilter[]{new QFilter("startdate", QCP.equals, skssqq),
                            new QFilter("enddate", QCP.equals, skssqz),
                            new QFilter("org", QCP.equals, orgId),
                            new QFilter("draftpurpose", QCP.equals, "nssb"),
                            new QFilter("templatetype", QCP.equals, DraftMatchDeclareEnum.getDraftByDeclare(declareType))});
            // A matching draft is marked undeclared ("0") and its sbbno is cleared, detaching it
            // from the deleted declaration. If nothing matches, nothing is saved.
            if (object != null) {
                object.set("isdeclare", "0");
                object.set("sbbno", null);
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
    }

    private void callElementFresh(DynamicObject entity, String operationKey, List<DeclareMQMessageData> queryBeforeDeleteData) {
        try {
            Date skssqq = entity.getDate("skssqq");
            Date skssqz = entity.getDate("skssqz");
            // Sends message type DECLARE with the operation key and the pre-delete snapshot.
            // Errors are logged so one failed message does not stop the other records.
            DeclareMQSender.sendMQBeforeDelete(entity, skssqq, skssqz, DeclareMQType.DECLARE.name(), operationKey, queryBeforeDeleteData);
        } catch (Exception e1) {
            logger.error("调用元素刷新接口失败：" + e1);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<DynamicObject> successObjs = new ArrayList<>();
            for (DynamicObject entity : dataEntities) {
                Object pkValue = entity.getPkValue();
                try {
                    // Each record is reloaded from tcvat_nsrxx by its primary key to read type,
                    // org, period and id.
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkValue, "tcvat_nsrxx");
                    String templatetype = declare.getString("type");
                    // Runs before any delete step below, so the queried rows still reflect the
                    // declaration being removed.
                    queryBeforeDelete(pkValue.toString(), templatetype);
                    Long orgId = declare.getDynamicObject("org").getLong("id");
                    Date skssqq = declare.getDate("skssqq");
                    Date skssqz = declare.getDate("skssqz");

                    IStatusService service = StatusServiceFactory.getService(templatetype);
                    // Template types with no status service skip this step and go straight to
                    // deleting declaration data by id.
                    if (service != null) {
                        service.delete(orgId.toString(), DateUtils.format(skssqq), DateUtils.format(skssqz));
                    }
                    DeclareServiceHelper.deleteBySbbId(declare.getLong("id"));

                    // For these three VAT types, prepaid bills that point at this declaration with
                    // deductionperiod "0" are unlinked by setting sssbbid to "0" and then updated.
                    if ("zzsybnsr".equals(templatetype) || "zzsybnsr_ybhz".equals(templatetype) || "zzsybnsr_hz_zjg".equals(templatetype)) {
                        String id = String.valueOf(pkValue);
                        QFilter q1 = new QFilter("sssbbid", QCP.equals, id);
                        QFilter q2 = new QFilter("deductionperiod", QCP.equals, "0");
                        DynamicObject[] load = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "deductionperiod,sssbbid", new QFilter[]{q1, q2});
                        Arrays.stream(load).forEach(e -> e.set("sssbbid", "0"));
                        SaveServiceHelper.update(load);
                    }

                    successObjs.add(entity);
                    successObj.add(declare);
                } catch (Exception e) {
                    // Any exception, including a NumberFormatException from queryBeforeDelete,
                    // leaves this record out of both success lists and adds an error to the
                    // operation result.
                    logger.error(e);
                    String msg = String.format(ResManager.loadKDString("%s：删除申报数据失败。", "DeclareQueryListOp_1", "taxc-bdtaxr-common", new Object[0]), entity.getString("billno"));
                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0,
                            "delete_declare_error", "", msg, ErrorLevel.Error);
                    operationResult.addErrorInfo(info);
                    // 从缓存中移除删除失败的数据
                    successBeforeDeleteEntryData.remove(pkValue.toString());
                }
            }
            // Only successful records continue through the rest of the delete.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Captures one message item per tax for a declaration about to be deleted. For ccxws, rows
     * from tcret_ccxws_zb_hb are kept only when their taxtype local name maps to a base tax id in
     * DeclareTaxType. For the two qtsf types, entry rows of totf_tysb_declare_main are kept when
     * ZspmEnum maps their zspm. Other template types store nothing.
     */
    private void queryBeforeDelete(String sbbid, String templatetype) {
        if ("ccxws".equals(templatetype)) {
            QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, sbbid);
            DynamicObjectCollection tcretCcxwsZbTds = QueryServiceHelper.query("tcret_ccxws_zb_hb", "taxtype,startdate as skssqq,enddate as skssqz",
                    new QFilter[]{sbbidFilter});
            // Enum values with a null local name or base tax id are excluded. If two values share
            // a local name, the merge function keeps the first.
            Map<String, Long> taxtypeMap = Arrays.stream(DeclareTaxType.values()).filter(a -> a.getLocalTaxName() != null && a.getBaseTaxId() != null)
                    .collect(Collectors.toMap(k -> k.getLocalTaxName(), v -> v.getBaseTaxId(), (m, n) -> m));
            List<DeclareMQMessageData> arrayList = new ArrayList<>();
            for (DynamicObject tcvatNsrxx : tcretCcxwsZbTds) {
                if (tcvatNsrxx.getString("taxtype") != null) {
                    Object taxcatetory = taxtypeMap.get(tcvatNsrxx.getString("taxtype"));
                    if (taxcatetory != null) {
                        // Overwrites taxtype on the query row with the mapped id as a string, so
                        // fillData reads the converted value.
                        tcvatNsrxx.set("taxtype", taxcatetory.toString());
                        fillData(sbbid, arrayList, tcvatNsrxx);
                    }
                }
            }
            // The list is stored even when empty, so a ccxws declaration with no mapped rows still
            // gets an entry.
            successBeforeDeleteEntryData.put(sbbid, arrayList);
        } else if ("qtsf_tysbb".equals(templatetype) || "qtsf_fsstysbb".equals(templatetype)) {
            // The id is parsed as a long, so a non-numeric sbbid throws here.
            QFilter qFilter = new QFilter("id", QCP.equals, Long.parseLong(sbbid));
            DynamicObjectCollection tcvat_nsrxx = QueryServiceHelper.query("totf_tysb_declare_main", "entryentity.startdate as skssqq,entryentity.enddate as skssqz,entryentity.zspm as taxtype", new QFilter[]{qFilter});
            List<DeclareMQMessageData> arrayList = new ArrayList<>();
            for (DynamicObject tcvatNsrxx : tcvat_nsrxx) {
                Object taxcatetory = ZspmEnum.getTaxcatetoryByNameAndTemplateType(tcvatNsrxx.getString("taxtype"), templatetype);
                if (taxcatetory != null) {
                    tcvatNsrxx.set("taxtype", taxcatetory.toString());
                    fillData(sbbid, arrayList, tcvatNsrxx);
                }
            }
            successBeforeDeleteEntryData.put(sbbid, arrayList);
        }
    }

    /**
     * Builds one message item from the converted taxtype, the sbbid and the period dates formatted
     * by DateUtils.format, then appends it to arrayList. It relies on the skssqq, skssqz and
     * taxtype aliases set in both queries.
     */
    private void fillData(String sbbid, List<DeclareMQMessageData> arrayList, DynamicObject tcvatNsrxx) {
        DeclareMQMessageData declareMQMessageData = new DeclareMQMessageData();
        declareMQMessageData.setTaxType(tcvatNsrxx.getString("taxtype"));
        declareMQMessageData.setSbbid(sbbid);
        declareMQMessageData.setSkssqq(DateUtils.format(tcvatNsrxx.getDate("skssqq")));
        declareMQMessageData.setSkssqz(DateUtils.format(tcvatNsrxx.getDate("skssqz")));
        arrayList.add(declareMQMessageData);
    }
}
