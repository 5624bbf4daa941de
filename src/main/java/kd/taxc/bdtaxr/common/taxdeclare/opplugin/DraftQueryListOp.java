/*
 * Deletes tax draft sheets from a list and publishes draft workflow events to the message queue. A
 * validator registered in onAddValidators blocks a delete when a draft has a non-empty jtnumber or
 * when its matching declaration is in status B or C. beginOperationTransaction then loads each
 * remaining draft, asks every engine of its declaration type to delete the draft data, and keeps
 * only the drafts that succeeded. Those drafts are stored in successObj, and
 * afterExecuteOperationTransaction reads them to refresh elements, send the delete message and
 * remove linked risk items, so the two hooks must run in that order on the same instance. For
 * submit, unsubmit, audit and unaudit, the drafts are reloaded and published with the operation
 * key as the event.
 */
package kd.taxc.bdtaxr.common.taxdeclare.opplugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.enums.TableTypeMapTemplateTypeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 列表草稿箱删除草稿处理插件
 */
public class DraftQueryListOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(DraftQueryListOp.class);
    /**
     * Filled by beginOperationTransaction with the fully loaded drafts whose engine deletion
     * raised no exception, and read after the transaction. Nothing here clears it, so it keeps
     * earlier entries if one instance handles several operations.
     */
    private List<DynamicObject> successObj = Lists.newArrayList();
    /**
     * Holds lowercased enum names, so it matches the operation keys "audit", "unsubmit", "unaudit"
     * and "submit"; "delete" is handled on its own.
     */
    private static final Set<String> OPERATEKEYS_TO_MQ =
            Sets.newHashSet(DeclareMQEvent.AUDIT.name().toLowerCase(),
                    DeclareMQEvent.UNSUBMIT.name().toLowerCase(),
                    DeclareMQEvent.UNAUDIT.name().toLowerCase(),
                    DeclareMQEvent.SUBMIT.name().toLowerCase());

    /**
     * Adds a validator that checks only the delete operation; other operation keys pass unchecked.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = getOperateKey();

                if ("delete".equals(operateKey)) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // Reloads the draft from tctb_draft_main by primary key to read jtnumber,
                        // org, template type and period from the stored record.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(),"tctb_draft_main");
                        String jtnumber = dynamicObject.getString("jtnumber");
                        // A non-empty jtnumber gets an ordinary error, and the declaration check
                        // below is skipped for that draft.
                        if(jtnumber.length() > 0){
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("税金计提单已生成，不可删除底稿。", "DraftQueryListOp_1", "taxc-bdtaxr-common")));
                            continue;
                        }
                        DynamicObject org = dynamicObject.getDynamicObject("org");
                        String drafttype = dynamicObject.getString("templatetype");
                        // Maps the template type to its declaration type, which together with the
                        // org id and the formatted start and end dates selects the declaration
                        // record to check.
                        String declareType = TemplateEnum.getEnumByDraftType( drafttype ).getDeclareType();
                        String skssqq = DateUtils.format(dynamicObject.getDate("startdate"));
                        String skssqz = DateUtils.format(dynamicObject.getDate("enddate"));

                        DynamicObject ybnsr = YbnsrService.queryYbnsr(org.getString("id"), declareType, skssqq, skssqz, Collections.emptyMap());
                        if (ybnsr != null) {
                            String billstatus = ybnsr.getString("billstatus");
                            // Status B blocks the delete with the "submitted for approval" message
                            // and C with the "audited" message. Any other status, or no
                            // declaration record, lets the delete go on. These use fatal errors,
                            // unlike the plain error raised for jtnumber.
                            if ("B".equals(billstatus)) {
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织【%1$s】，所属税期【%2$s至%3$s】对应的申报表已提交审批，底稿不支持删除", "DraftQueryListOp_2", "taxc-bdtaxr-common")
                                        , org.getString("name"), skssqq, skssqz));
                            } else if ("C".equals(billstatus)) {
                                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("组织【%1$s】，所属税期【%2$s至%3$s】对应的申报表已审核，底稿不支持删除", "DraftQueryListOp_3", "taxc-bdtaxr-common")
                                        , org.getString("name"), skssqq, skssqz));
                            }
                        }

                    }
                }

            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        // This branch works only on successObj, so only drafts whose data deletion succeeded are
        // refreshed, announced and stripped of risk items.
        if ("delete".equals(operationKey)) {
            for (DynamicObject draft : successObj) {
                // Failures inside are logged and swallowed, so one failed refresh does not stop
                // the remaining drafts or the message.
                callElementFresh(draft);
            }
            DraftMQSender.sendMQ(successObj,DeclareMQType.DRAFT.name(),DeclareMQEvent.DELETE.name().toLowerCase());

            //清除关联风险事项数据
            Set<Object> idSet = successObj.stream().map(a -> a.get("id")).collect(Collectors.toSet());
            // Removes risk-item data linked to the ids of the successful drafts.
            new DraftService().deleteRiskItem("tctb_draft_main", idSet);
        }
        // This check is independent of the delete branch; a key in OPERATEKEYS_TO_MQ sends its own
        // message, named by the operation key.
        if (OPERATEKEYS_TO_MQ.contains(operationKey)) {
            // 根据DataEntities获取需要操作的草稿单单据
            List<Object> ids = Arrays.stream(e.getDataEntities()).map(a -> a.get("id")).collect(Collectors.toList());
            // 加载数据，确保能获取新字段的值
            DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(new Object[ids.size()]),
                    MetadataServiceHelper.getDataEntityType("tctb_draft_main"));

            // The ids come from the operation's entities, and the full load by the tctb_draft_main
            // type makes each message carry every field of the draft, not just those the operation
            // loaded.
            DraftMQSender.sendMQ(Arrays.asList(load),DeclareMQType.DRAFT.name(),operationKey);
        }
    }

    /**
     * 草稿删除，调用要素刷新接口
     */
    private void callElementFresh(DynamicObject draft) {
        try {
            // Template type may be stored as a reference or as plain text: a DynamicObject value
            // is read through its number, otherwise the string itself is used.
            String templatetype = draft.get("templatetype") instanceof DynamicObject ? draft.getString("templatetype.number") : draft.getString("templatetype");
            String orgId = draft.getDynamicObject("org").getString("id");
            String startdate = DateUtils.format(draft.getDate("startdate"));
            String enddate = DateUtils.format(draft.getDate("enddate"));
            // Calls the tctb EleAutoUpdate service's executorElement with the org id, the start
            // date passed twice, the end date, and the table type mapped from the template type.
            DispatchServiceHelper.invokeBizService("taxc", "tctb", "EleAutoUpdate", "executorElement",
                    new Object[]{orgId, startdate, startdate, enddate, TableTypeMapTemplateTypeEnum.getEnumByTemplateType(templatetype).getTableType()});
            logger.info("调用元素刷新接口参数 orgId：" + orgId + "-skssqq:" + startdate + "-skssqz" + enddate + "-templatetype" + templatetype);
        } catch (Exception e1) {
            // Any exception, such as a missing org or an unmapped template type, is only logged,
            // so the refresh never fails the delete.
            logger.error("调用元素刷新接口失败：" + e1);
        }
    }

    /**
     * For delete, runs the engine deletion for each draft inside the transaction and narrows the
     * operation's entities to the drafts that succeeded.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();

        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<DynamicObject> successObjs = new ArrayList<>();
            for (DynamicObject entity : dataEntities) {
                DynamicObject draft = null;
                try {
                    // 表主键
                    Object pkValue = entity.getPkValue();
                    // 加载草稿单,否则拿不到分录行信息
                    draft = BusinessDataServiceHelper.loadSingle(pkValue, "tctb_draft_main");
                    // 模板
                    String templatetype = draft.get("templatetype") instanceof DynamicObject ? draft.getString("templatetype.number") : draft.getString("templatetype");

                    String declareType = TemplateEnum.getEnumByDraftType(templatetype).getDeclareType();
                    // The declaration type selects the engine handler whose engines own this
                    // draft's data.
                    EngineHandler handler = EngineHandlerFactory.createHandler(declareType);
                    List<IEngine> engineList = handler.getEngineList();
                    String orgId = draft.getDynamicObject("org").getString("id");
                    Date startdate = draft.getDate("startdate");
                    Date enddate = draft.getDate("enddate");
                    String draftpurpose = draft.getString("draftpurpose");
                    // Falls back to fixed period strings when a date is null, so the engine model
                    // always receives a formatted period.
                    String skssqq = startdate != null ? DateUtils.format(draft.getDate("startdate")) : "1900-01-01";
                    String skssqz = enddate != null ? DateUtils.format(draft.getDate("enddate")) : "1900-01-31";
                    //constructing executeModel
                    EngineModel engineModel = handler.getEngineModel(templatetype, declareType, orgId, startdate, enddate, skssqq, skssqz);
                    // Stores the draft's draftpurpose in the model's custom values, next to the
                    // fields the handler filled.
                    engineModel.addCustom("draftpurpose", draftpurpose);
                    // 企业所得税的删除需要将调增金额一起删除，同步调增项数据
                    if("qysdsnb".equals(declareType)){
                        engineModel.addCustom("remove_adjust_by_hand",true);
                    }
                    // 删除底稿
                    engineList.forEach(e1 -> e1.deleteData(engineModel));
                    // Reached only after every engine's deleteData has returned. The entity and
                    // the loaded draft are recorded separately because the transaction continues
                    // with entities, while the later hook needs the full draft.
                    successObjs.add(entity);
                    successObj.add(draft);
                } catch (Exception e) {
                    // Any exception for one draft, whether from loading, mapping or an engine,
                    // becomes an error entry carrying its bill number, and the loop moves on to
                    // the next draft.
                    logger.error(e);
                    // 删除失败，记录错误信息
                    String msg = String.format(ResManager.loadKDString("%s：删除底稿数据失败！", "DraftQueryListOp_0", "taxc-bdtaxr-common"),entity.getString("billno"));
                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "delete_draft_error", "", msg, ErrorLevel.Error);
                    this.operationResult.addErrorInfo(info);
                }
            }
            // Replacing the data entities drops the failed drafts, so the rest of the delete
            // operation handles only drafts whose engine data was removed.
            args.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取基础引擎模型
     */
    protected EngineModel getEngineModel(String templatetype, String declareType, String orgId, Date startdate, Date enddate, String skssqq, String skssqz) {
        //constructing executeModel
        EngineModel engineModel = new EngineModel(orgId, skssqq, skssqz, templatetype, null);
        engineModel.getCustom().put("draftpurpose", "nssb");
        engineModel.getCustom().put("skssqq", skssqq);
        engineModel.getCustom().put("skssqz", skssqz);
        engineModel.getCustom().put("taxperiod", skssqq.substring(0, 7));
        engineModel.getCustom().put("deadline", startdate != null && enddate != null ? DateUtils.getTaxLimit(startdate, enddate) : "");
        engineModel.getCustom().put("taxPayerType", declareType);
        return engineModel;
    }

}
