/*
 * Builds and saves tax declaration forms kept in the tcvat_nsrxx header and its detail tables, and
 * generates their ids and bill numbers. queryData either recomputes template content through
 * formulas when refresh is set, or reads the saved tables back into a key map. saveData finds the
 * existing header, holding a lock when a unique key is given, and on a refresh-edit resets the
 * detail tables and takes database values as the old data. It then saves only "#" keys through
 * DataSaveService and runs follow-up work: source entities, prepay bills, draft write-back and
 * message-queue sync. Bill numbers are generated under a distributed lock per entity, and helpers
 * look up provision plans for drafts.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.db.NewObjectUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.request.FormulaRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DraftMatchDeclareEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>
 * Description:   计税申报：保存用
 * </p>
 */
public class DeclareServiceHelper implements QueryOrSaveDeclareHandler {
    /**
     * Prefix for the distributed lock; the entity name is appended, so number generation for
     * different entities does not contend.
     */
    private static final String GENERATE_SBBNO_LOCK_KEY = "GENERATE_SBBNO_";
    private static final long LOCK_TIMEOUT = 30000;
    private static Log logger = LogFactory.getLog(DeclareServiceHelper.class);

    /**
     * Both short overloads pass null for the missing arguments, so the defaults in the
     * three-argument form apply.
     */
    public static String generateSBBNo(String entityName) {
        return generateSBBNo(entityName,null,null);
    }
    public static String generateSBBNo(String entityName,String orgId) {
        return generateSBBNo(entityName,null,orgId);
    }
    /**
     * A blank entity falls back to tcvat_nsrxx and a null object is replaced by a fresh one of
     * that entity. Any exception, from locking or the code rule, returns an empty string instead
     * of propagating, so callers must test for "" rather than catch.
     */
    public static String generateSBBNo(String entityName,DynamicObject dynamicObject,String orgId) {
        if (StringUtils.isBlank(entityName)) {
            entityName = "tcvat_nsrxx";
        }
        if (dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        }
        // try-with-resources closes the lock when the block exits, on the return path and on
        // exceptions alike.
        try (DLock lock = DLock.create(GENERATE_SBBNO_LOCK_KEY + entityName)) {
            lock.lock();
            //生成的编码加锁，集中生成编码以免重复。
            CodeRuleServiceHelper.getNumber(entityName, dynamicObject, orgId);
            return CodeRuleServiceHelper.readNumber(entityName, dynamicObject, orgId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses the same lock key as generateSBBNo, so single and batch generation for one entity are
     * serialized against each other. Count is passed straight through, and on any failure an empty
     * array is returned, not null.
     */
    public static String[] batchGenerateSBBNos(String entityName, String orgId, int count) {
        if (StringUtils.isBlank(entityName)) {
            entityName = "tcvat_nsrxx";
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);

        try (DLock lock = DLock.create(GENERATE_SBBNO_LOCK_KEY + entityName)) {
            lock.lock();

            CodeRuleServiceHelper.getNumber(entityName, dynamicObject, orgId);

            String[] billNoArr = CodeRuleServiceHelper.getBatchNumber(entityName, dynamicObject, orgId, count);

            return billNoArr;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Asks the id generator for one long id, keyed by the entity name or by tcvat_nsrxx when
     * blank, and returns element 0 of that one-element array.
     */
    public static Long generateSBBId(String entityName) {
        if (StringUtils.isNotBlank(entityName)) {
            return DBServiceHelper.genLongIds(entityName, 1)[0];
        } else {
            return DBServiceHelper.genLongIds("tcvat_nsrxx", 1)[0];
        }
    }

    /**
     * @param declareModel
     * 1、没有申报表id时新建一个业务主键
     * 2、刷新时运行所有公式生成模板内容（使用初始化数据），否则直接读取已保存的数据
     * @return
     */
    public static DeclareResponseModel queryData(DeclareRequestModel declareModel) {
        // The empty response is what callers get for a null request and when no template id can be
        // resolved; it has no id or data.
        DeclareResponseModel responseModel = new DeclareResponseModel();
        if (null == declareModel) {
            return responseModel;
        }
        // A missing id is generated and written back into the request, so the rule parameters, the
        // response and the caller all share the same id.
        Long id = (declareModel.getId()) != null ? declareModel.getId() : generateSBBId(null);
        declareModel.setId(id);
        Map<String, String> data = new HashMap<String, String>();
        // getTemplateId returns null unless the period start, period end and template type are all
        // non-blank, which ends the query early below.
        Long templateId = (declareModel.getTemplateId()) != null ? declareModel.getTemplateId() : getTemplateId(declareModel);
        if (null == templateId) {
            return responseModel;
        }
        Map<String, String> metaMap = new HashMap<String, String>();
        declareModel.setTemplateId(templateId);
        // 模版设计元数据信息
        metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        declareModel.setMetaDataMap(metaMap);
        List<DynamicRowModel> dynRowList = null;
        // Null refresh is treated as false, so the branch below and getDynamicRowList receive a
        // non-null flag.
        if (declareModel.getRefresh() == null) {
            declareModel.setRefresh(false);
        }
        // 新建公式执行所需入参及初始化表格数据model
        FormulaRequestModel formulaRequest = new FormulaRequestModel();
        formulaRequest.setTemplateId(templateId);
        // 业务入参或规则入参
        Map<String, String> businessMap = InitParamsService.getInitParams(declareModel.getTemplateType()).buildBizParam(declareModel);
        // 填充参数--params:公式、计算入参 ruleParamMap
        Map<String, Object> paramMap = new HashMap<String, Object>();
        // Puts into ruleParamMap run in this order: sbbid, orgId, extend params, business map,
        // maindataid. A later entry with the same key replaces an earlier one.
        Map<String, Object> ruleParamMap = new HashMap<String, Object>();
        // 申报表id
        ruleParamMap.put("sbbid", id);
        // 申报表组织Id
        ruleParamMap.put("orgId", declareModel.getOrgId());
        if (declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0) {
            ruleParamMap.putAll(declareModel.getExtendParams());
        }

        if (businessMap != null) {
            paramMap.putAll(businessMap);
            ruleParamMap.putAll(businessMap);
        }
        if (declareModel.getBusinessValue("maindataid") != null) {//代扣代缴获取主数据
            // The value is parsed with Long.valueOf, so a non-numeric maindataid throws
            // NumberFormatException.
            ruleParamMap.put("maindataid", Long.valueOf(declareModel.getBusinessValue("maindataid")));
        }
        formulaRequest.setRuleParamMap(ruleParamMap);
        // 填充参数
        formulaRequest.setParamMap(paramMap);
        if (declareModel.getRefresh()) {
            // 不论增表还是减表，先初始化动态表数量，后续刚放再动态行中进行执行且保存数据，再显示
            // 从模板中获取是否有需要初始化表格的情形，有则新建model后赋值，重新处理
            dynRowList = TemplateFormulaServiceHelper.getDynamicRowList(formulaRequest, declareModel.getRefresh(), null);
            formulaRequest.setDynRowList(dynRowList);
            DeclareService declareService = new DeclareService();
            // 纳税人基础数据，不包含模板本身数据
            Map<String, String> nsrxxMap = new DeclareService().createYbnsr(declareModel, true);
            logger.info("nsrxxMap:" + (nsrxxMap == null ? "null" : nsrxxMap.toString()));
            formulaRequest.setDataMap(nsrxxMap);
            // 需要参与计算的字段范围
            Map<String, EntityField> typeMap = TemplateUtils.getAllFieldTypeToShow(metaMap);
            // For each field whose dynamic row model has more than one row, rows 2..n get keys
            // from getNewKey(key, i + 1) and share the field's EntityField. For example, three
            // rows add keys for indexes 2 and 3. They are collected separately and added after the
            // loop so typeMap is not modified while being iterated.
            Map<String, EntityField> addedMetaTypeMap = new HashMap<>();
            for (Map.Entry entry : typeMap.entrySet()) {
                String key = entry.getKey().toString();
                DynamicRowModel dyn = DynamicRowService.matchDyn(dynRowList, key);
                if (dyn != null && dyn.getRowList() != null && dyn.getRowList().size() > 1) {
                    for (int i = 1; i < dyn.getRowList().size(); i++) {
                        String newKey = DynamicRowService.getNewKey(key, i + 1);
                        addedMetaTypeMap.put(newKey, (EntityField) entry.getValue());
                    }
                }
            }
            if (!addedMetaTypeMap.isEmpty()) {
                typeMap.putAll(addedMetaTypeMap);
            }
            Map<String, String> calMap = TemplateFormulaServiceHelper.initCal(formulaRequest, metaMap, typeMap);
            // Drops calculated entries whose key is empty, lacks "#", fails checkTable against the
            // template metadata, or is a deleted dynamic-row key. Removal goes through the
            // iterator so iteration stays valid.
            Iterator<String> it = calMap.keySet().iterator();
            while (it.hasNext()) {
                String t = it.next();
                if (StringUtil.isEmpty(t) || !t.contains("#") || !declareService.checkTable(metaMap, t) || declareService.isDelKey(dynRowList, t)) {
                    it.remove();
                }
            }
            // Order matters: calculated values first, then the taxpayer map overrides them, then
            // addDefaultData fills only keys that are still absent.
            data.putAll(calMap);
            if (nsrxxMap != null) {
                data.putAll(nsrxxMap);
            }
            addDefaultData(data, metaMap, dynRowList, templateId);
        } else {
            // 不刷新时直接以数据库结果返回
            Map<String, DynamicObjectCollection> map = YbnsrService.queryYbnsrTable(String.valueOf(declareModel.getId()), metaMap);
            formulaRequest.setParamMap(paramMap);
            dynRowList = TemplateFormulaServiceHelper.getDynamicRowList(formulaRequest, declareModel.getRefresh(), map);
            data = MapToTableUtils.tableToMap(map, metaMap);
        }
        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        responseModel.setMetaDataMap(metaMap);
        responseModel.setData(data);
        responseModel.setDynRowList(dynRowList);
        Map<String, String> param = new HashMap<>();
        // Parameters are stringified for the response. A value whose toString fails, such as a
        // null, is logged and its key is left out.
        for(Map.Entry<String, Object> entry : paramMap.entrySet()){
            try{
                param.put(entry.getKey(),entry.getValue().toString());
            }catch (Exception e){
                logger.error("Illigal params:"+e);
            }
        }
        responseModel.setParamMap(param);
        return responseModel;
    }

    /**
     * Puts "0", formatted through dataFormatPreSave, for every Decimal field missing from data.
     * Tables that have dynamic rows are skipped, with the table name taken from the dynRowNo text
     * before the first "#".
     */
    private static void addDefaultData(Map<String, String> data, Map<String, String> metaMap, List<DynamicRowModel> dynRowList, Long templateId) {
        Map<String, String> dynTableMap = new HashMap<>();
        if (dynRowList != null) {
            for (DynamicRowModel dynamicRowModel : dynRowList) {
                String dynRowNo = dynamicRowModel.getDynRowNo();
                String tableName = dynRowNo.split("#")[0];
                dynTableMap.put(tableName, tableName);
            }
        }
        Map<String, EntityField> entityFieldMap = TemplateUtils.getAllEntity(metaMap);
        Map<String, Set<String>> metadataRowList = TemplateFormulaServiceHelper.getMetadataRowList(templateId);
        entityFieldMap.entrySet().stream().forEach(v -> {
            String key = v.getKey();
            String[] split = key.split("#");
            String tableName = split[0];
            EntityField fieldType = v.getValue();
            if ("Decimal".equals(fieldType.getFieldType()) && !data.containsKey(key)) {
                if (dynTableMap.containsKey(tableName)) {
                    // Returning from the lambda skips only this entry, like continue in a loop.
                    return;
                }
                Set<String> formulaRows = metadataRowList.get(tableName);
                // For tctb_declare_entry, a default is added only when the "table#row#" prefix is
                // in the template's metadata rows. For example, key tctb_declare_entry#3#x gets
                // "0" only if tctb_declare_entry#3# is listed.
                if ("tctb_declare_entry".equals(tableName)) {// 附加表为主行明细，需要与metadataRowNo比较
                    String prefix = split[0] + "#" + split[1] + "#";
                    if (formulaRows.contains(prefix)) {
                        data.put(key, TemplateUtils.dataFormatPreSave("0", fieldType));
                    }
                } else {
                    data.put(key, TemplateUtils.dataFormatPreSave("0", fieldType));
                }
            }
        });
    }

    /**
     * Description: 保存申报表，并处理关联更新工作
     */
    @Override
    public Map<String, String> save(DeclareRequestModel declareRequest, Map<String, String> newData, Map<String, String> oldData, Map<String, String> metaMap) {
        // Returns saveData's map, which is always empty.
        return saveData(declareRequest, newData, oldData, metaMap);
    }

    @Override
    public void savePost(DeclareRequestModel requestModel, DeclareResponseModel responseModel) {
        // Runs checkFormulasNew through the bdtaxr FormulaService with the request, saved data,
        // parameters and dynamic rows. The results are stored as risk items under the response id
        // with ALL_RISK, so the response id must be non-null.
        List<Map<String, String>> checkFormulaList = (List<Map<String, String>>) DispatchServiceHelper.
                invokeBizService("taxc", "bdtaxr", "FormulaService", "checkFormulasNew",
                        new Object[]{requestModel, responseModel.getData(), responseModel.getParamMap(), responseModel.getDynRowList()});
        DeclareService declareService = new DeclareService();
        declareService.saveRiskItem(responseModel.getId().toString(), checkFormulaList, null, DeclareService.ALL_RISK);
    }

    @Override
    public DeclareResponseModel query(DeclareRequestModel declareModel) {
        return queryData(declareModel);
    }

    /**
     * Description: 保存申报表，并处理关联更新工作
     * @param declareRequest 申报永久固定参数
     * @param newData 保存过来的新值
     * @param oldData 要被替换的旧系（数据库数据）
     * @param metaMap 模版设计
     * @return map
     */
    public static Map<String, String> saveData(DeclareRequestModel declareRequest, Map<String, String> newData, Map<String, String> oldData, Map<String, String> metaMap) {
        Map<String, String> result = new HashMap<String, String>();
        // The result map is never filled. Early exit with the empty map when the request, its id
        // or newData is null.
        if (null == declareRequest || null == declareRequest.getId() || null == newData) {
            return result;
        }
        // 增加参数判断是属于新增还是编辑重置
        DynamicObject declareObj = null;
        Long id = declareRequest.getId();
        DLock lock = null;
        String unitKey = declareRequest.getUniKey();
        if (StringUtil.isNotBlank(unitKey)) {
            lock = DLock.create(unitKey);
            // tryLock does not wait: if another save holds the same unique key, a business
            // exception is thrown at once. Under the lock, the existing header is found by org,
            // template type, period and extend params rather than by id.
            boolean getLock = lock.tryLock();
            if (!getLock) {
                throw new KDBizException(ResManager.loadKDString("存在正在保存的同组织属期的报表，请稍后重试！",
                        "DeclareServiceHelper_0", "taxc-bdtaxr-common"));
            }
            declareObj = YbnsrServiceHelper.queryYbnsrWithEx(String.valueOf(declareRequest.getOrgId()),
                    declareRequest.getTemplateType(), declareRequest.getSkssqq(), declareRequest.getSkssqz(), declareRequest.getExtendParams());
        } else {
            // Without a unique key, no lock is taken and the header is looked up by the request
            // id.
            QFilter qFilter = new QFilter("id", "=", id);
            declareObj = QueryServiceHelper.queryOne("tcvat_nsrxx", "*", new QFilter[]{qFilter});
        }
        try {
            boolean isCreate = false;
            if (declareObj != null) {
                isCreate = true;
                // Refresh plus edit on an existing header: adopt its id and bill number, reset the
                // detail tables, then use database values as the old data.
                if (declareRequest.getRefresh() && "edit".equals(declareRequest.getOperation())) {
                    logger.info("进来重置！");
                    Long sbbId = declareObj.getLong("id");
                    declareRequest.setId(sbbId);
                    // Overwriting the id key binds the saved rows to the existing header's id
                    // instead of the request's id.
                    newData.put(NewObjectUtils.getIdByKey("tcvat_nsrxx"), String.valueOf(sbbId));
                    String billnoKey = "tcvat_nsrxx#1#billno";
                    newData.put(billnoKey, declareObj.getString("billno"));
                    //处理附表 先删除再插入
                    resetBySbbId(declareRequest);
                    //以最新的一行单据编号做保存处理
                    Map<String, DynamicObjectCollection> data = new HashMap<String, DynamicObjectCollection>();
                    DynamicObjectCollection temp = new DynamicObjectCollection();
                    // The header is re-read after the reset and turned into the old-value map by
                    // tableToMap, keyed by template type.
                    declareObj = QueryServiceHelper.queryOne("tcvat_nsrxx", "*", new QFilter[]{new QFilter("id", "=", sbbId)});
                    temp.add(declareObj);
                    data.put("tcvat_nsrxx", temp);
                    Map<String, String> map = MapToTableUtils.tableToMap(data, declareRequest.getTemplateType());
                    // 重置时以数据库中的数据作为旧值
                    oldData = map;
                }
            } else {
                // No existing header means empty old data, so every entry in newData is saved as
                // new.
                oldData = new HashMap<>();
            }

            // 只保留表格字段，避免删除表头字段数据
            Map<String, String> tempMap = new HashMap<>(16);
            newData.forEach((k, v) -> {
                if (k.contains("#")) {
                    tempMap.put(k, v);
                }
            });
            // Only table keys containing "#" survive, so header fields absent from the table data
            // are not cleared by the save.
            newData = tempMap;

            DataSaveService.mapToTable("tcvat_nsrxx", newData, oldData, metaMap);
        } catch (Exception e) {
            // The exception is logged and rethrown. finally releases the lock on success and
            // failure alike. The follow-up steps below run only after mapToTable succeeds, and
            // they run outside the lock.
            logger.error(e);
            // 异常传递出去，由申报表引擎处理
            throw e;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        // 处理台账来源数据
        SourceOperateHelper.saveSourceEntity(declareRequest.getTemplateType(), declareRequest.getId().toString());
        DataSaveService.updatePrepayBill(declareRequest);
        // 反写底稿的是否申报及申报表编号
        revWriteDraft(declareRequest);
        //消峰，利用mq异步处理消息
        synchronizeEntryData(declareRequest);
        return result;
    }

    private static void synchronizeEntryData(DeclareRequestModel declareRequest) {
        Long sbbid = declareRequest.getId();
        // Sends the sync message first. It then loads the saved header by id to send the
        // taxable-list message with its period dates as DECLARE/SAVE, and fires the declare-main
        // change event as MODEL2 SAVE.
        SynchronizeParam param = new SynchronizeParam(sbbid, declareRequest.getTemplateType(), declareRequest.getOrgId());
        DataSynchronizeMQSender.sendMessage(param);
        //事件监听
        DynamicObject nxxObj = BusinessDataServiceHelper.loadSingle(sbbid,"tcvat_nsrxx");
        DeclareMQSender.sendTaxableListMQ(nxxObj,nxxObj.getDate("skssqq"),nxxObj.getDate("skssqz"), DeclareMQType.DECLARE.name(), DeclareMQEvent.SAVE.name());
        DeclareMainServiceHelper.fireDeclareMainChangeEvent(Collections.singletonList(sbbid),Collections.singletonList(nxxObj),
                ModelVersionEnum.MODEL2, DeclareOperationEnum.SAVE,"bdtaxr",null);
    }

    /**
     * 将对应属期、组织的纳税申报用途底稿标记为已申报，并写入申报表单据编号
     */
    private static void revWriteDraft(DeclareRequestModel requestModel) {
        String templateType = requestModel.getTemplateType();
        try {
            List<String> declareTypes = Arrays.asList("qysdsjb", "qysds_hdzs_jb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb","zzsybnsr",
                    "zzsxgmnsr","zzsybnsr_ybhz","zzsybnsr_yz_zjg","zzsybnsr_hz_zjg");
            // Template types outside this list return without touching any draft.
            if (!declareTypes.contains(templateType)) return;
            // Matches one draft main by period start and end, org, nssb purpose, isdeclare "0" and
            // the draft template type mapped from the declare type, so a draft already marked
            // declared is not found again.
            DynamicObject object = BusinessDataServiceHelper.loadSingle("tctb_draft_main",
                    "id,isdeclare,sbbno",
                    new QFilter[]{//draftpurpose:sjjt--数据加工 ,nssb--纳税申报
                            new QFilter("startdate", "=", DateUtils.stringToDate(requestModel.getSkssqq())),
                            new QFilter("enddate", "=", DateUtils.stringToDate(requestModel.getSkssqz())),
                            new QFilter("org", "=", requestModel.getOrgId()),
                            new QFilter("draftpurpose", "=", "nssb"),
                            new QFilter("isdeclare", "=", "0"),
                            new QFilter("templatetype", "=", DraftMatchDeclareEnum.getDraftByDeclare(requestModel.getTemplateType()))});
            if (object != null) {
                object.set("isdeclare", "1");
                object.set("sbbno", requestModel.getBillNo());
                // 容错，申报表单据编号可能为空
                if (StringUtil.isEmpty(requestModel.getBillNo())){
                    object.set("sbbno", getDeclareBillno(requestModel.getOrgId(), requestModel.getSkssqq(),
                            requestModel.getSkssqz(), requestModel.getTemplateType()));
                }
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        } catch (Exception e) {
            // Failures are caught and logged at info, so the write-back never fails the save.
            logger.info("底稿反写申报表是否申报字段失败,失败原因：" + e.getMessage());
        }
    }

    private static String getDeclareBillno(Long orgid, String startdate, String enddate, String templatetype) {
        // The "in" filter receives a single template type string. A missing header yields null.
        DynamicObject declare = QueryServiceHelper.queryOne("tcvat_nsrxx",
                "billno",
                new QFilter[]{
                        new QFilter("org", "=", orgid),
                        new QFilter("skssqq", "=", DateUtils.stringToDate(startdate)),
                        new QFilter("skssqz", "=", DateUtils.stringToDate(enddate)),
                        new QFilter("type","in",templatetype)});
        if (declare == null){
        	return null;
        }
        return declare.getString("billno");
    }



    public static void deleteBySbbId(Long sbbId) {
        // A null id is ignored.
        if (sbbId != null) {
            YbnsrService.deleteYbnsrTable(String.valueOf(sbbId));
        }
    }

    /**
     * 重置申报表中的表格
     *
     * @param declareModel 请求参数模型
     */
    public static void resetBySbbId(DeclareRequestModel declareModel) {
        // A null model or id makes this a no-op. The template id comes from the header and falls
        // back to getTemplateId, converted to a string by concatenation.
        if (null != declareModel  && declareModel.getId() != null) {
            DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(declareModel.getId(), "tcvat_nsrxx");
            String templateId = declareMain.getString("templateid");
            if(StringUtil.isEmpty(templateId)){
                templateId = getTemplateId(declareModel)+"";
            }
            YbnsrService.resetYbnsrTable(String.valueOf(declareModel.getId()), templateId);
        }
    }

    /**
     * 功能：模板服务接口，获取模板id
     *
     * @param declareModel 申报请求模型
     * @return 模板Id
     */
    public static Long getTemplateId(DeclareRequestModel declareModel) {
        // Resolves through DeclareService only when the period start, period end and template type
        // are all non-blank.
        if (null != declareModel
                && !StringUtils.isBlank(declareModel.getSkssqq()) && !StringUtils.isBlank(declareModel.getSkssqz())
                && !StringUtils.isBlank(declareModel.getTemplateType())) {
            return new DeclareService().getTemplateId(declareModel);
        } else {
            return null;
        }
    }

    public static boolean exists(String sbbid) {
        // An empty id gives false. A non-numeric id throws NumberFormatException from
        // Long.parseLong.
        if (EmptyCheckUtils.isNotEmpty(sbbid)) {
            return QueryServiceHelper.exists("tcvat_nsrxx", Long.parseLong(sbbid));
        }
        return false;
    }

    /**
     * 按时间段查询预提方案，返回规则标记为 isdimprovision 的第一条
     *
     * @param orgIdList
     * @param startDate
     * @param endDate
     * @param categoryId
     * @param taxationsysId
     * @param draftType
     * @return
     */
    public static DynamicObject queryOneProvisionPlan(List<Long> orgIdList, Date startDate, Date endDate, Long categoryId, Long taxationsysId, String draftType) {
        // Each flag is true only for its matching draft type, compared without case ("sjjt" first,
        // "nssb" second), and null otherwise. The first plan whose rule has isdimprovision set is
        // returned; a failed result, no data or no match gives null.
        TaxResult<DynamicObjectCollection> result = ProvisionSharePlanDataServiceHelper.querySharePlanByOrgIdsAndCategoryIdAndDateRange(orgIdList, categoryId, taxationsysId, startDate, endDate,
                "sjjt".equalsIgnoreCase(draftType) ? true : null,
                "nssb".equalsIgnoreCase(draftType) ? true : null);
        if (ObjectUtils.isNotEmpty(result) && result.isSuccess() && ObjectUtils.isNotEmpty(result.getData())) {
            List<DynamicObject> data = result.getData();
            if (!CollectionUtils.isEmpty(data)) {
                for (DynamicObject datum : data) {
                    if (datum.getBoolean("ruleentity.rule.isdimprovision")) {
                        return datum;
                    }
                }
            }
        }
        return null;
    }

    //按组织和属期设置底稿的预提方案
    public static void setAccrualPlanId(String orgid, String startdate, String enddate, String draftpurpose, DynamicObject object) {
        // The org id is parsed with Long.valueOf, and category and taxation system ids are fixed
        // at 1L. accrualplan receives the matched plan's rule value or is cleared to null.
        DynamicObject provisionSharePlanObj = queryOneProvisionPlan(Collections.singletonList(Long.valueOf(orgid)),
                DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), 1L, 1L, draftpurpose);
        if (null != provisionSharePlanObj) {
            object.set("accrualplan", provisionSharePlanObj.getString("ruleentity.rule"));
        } else {
            object.set("accrualplan", null);
        }
    }
}
