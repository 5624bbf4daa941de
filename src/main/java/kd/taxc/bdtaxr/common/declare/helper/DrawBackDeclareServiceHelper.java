/*
 * Loads and saves a declaration report through the declare handler interface, with values keyed as
 * table#row#field. query either recomputes the report from template formulas, dynamic rows and
 * taxpayer data when refresh is set, or reads the stored tables for the report id. save writes the
 * new values against an old snapshot, and a distributed lock serialises it when the request
 * carries a unique key. generateSBBId and getTemplateId supply the ids that query needs, and
 * addDefaultData fills zero defaults after a recompute. query writes the report id back onto the
 * request model, so later calls with the same model reuse it.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 退免税报表
 */
public class DrawBackDeclareServiceHelper implements QueryOrSaveDeclareHandler {

    private static Log logger = LogFactory.getLog(DrawBackDeclareServiceHelper.class);

    /**
     * Entity used for new report ids when no entity name is given, and the table that save reads
     * by id when there is no unique key.
     */
    public static final String ENTITY_MAIN = "tcetr_declare_main";

    /**
     * Asks the platform for a batch of one new long id from the sequence of entityName, or of
     * ENTITY_MAIN when the name is null or blank; index 0 is the only element of that batch.
     */
    public static Long generateSBBId(String entityName) {
        if (StringUtils.isNotBlank(entityName)) {
            return DBServiceHelper.genLongIds(entityName, 1)[0];
        }
        return DBServiceHelper.genLongIds(ENTITY_MAIN, 1)[0];
    }

    /**
     * 打开报表查询数据
     */
    @Override
    public DeclareResponseModel query(DeclareRequestModel declareModel) {
        DeclareResponseModel responseModel = new DeclareResponseModel();
        // A null request yields an empty response with no id or data rather than an error.
        if (null == declareModel) {
            return responseModel;
        }
        // An id already on the request is reused so a reopened report reads its saved rows;
        // otherwise a fresh id is generated and written back to the model.
        Long id;
        if (declareModel.getId() != null) {
            id = declareModel.getId();
        } else {
            id = generateSBBId(null);
        }
        declareModel.setId(id);
        Map<String, String> data = new HashMap<>();

        // 报表模板id
        Long templateId = declareModel.getTemplateId() != null ? declareModel.getTemplateId() : getTemplateId(declareModel);
        // Without a template there is nothing to compute or load, so the response stays empty even
        // though the model already carries the id.
        if (null == templateId) {
            return responseModel;
        }

        Map<String, String> metaMap = new HashMap<>();
        declareModel.setTemplateId(templateId);
        // The template's field metadata drives both the recompute and the stored-data conversion,
        // and it is returned to the caller unchanged.
        metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        List<DynamicRowModel> dynRowList = null;
        //刷新 或是新建
        if (declareModel.getRefresh() == null) {
            // A missing refresh flag counts as false, so the stored-data branch is taken.
            declareModel.setRefresh(Boolean.FALSE);
        }
        FormulaRequestModel formulaRequest = new FormulaRequestModel();
        formulaRequest.setTemplateId(templateId);

        // The business parameters depend on the template type, and they are copied into both the
        // rule map and the plain parameter map.
        Map<String, String> businessMap = InitParamsService.getInitParams(declareModel.getTemplateType()).buildBizParam(declareModel);
        //获取界面参数
        Map<String, Object> paramMap = new HashMap<>();
        // Later putAll calls overwrite earlier keys, so business params win over extend params,
        // which win over orgId; the plain paramMap gets only business params.
        Map<String, Object> ruleParamMap = new HashMap<>();
        ruleParamMap.put("orgId", declareModel.getOrgId());
        if (declareModel.getExtendParams() != null && declareModel.getExtendParams().size() > 0) {
            ruleParamMap.putAll(declareModel.getExtendParams());
        }
        // 业务参数
        if (businessMap != null) {
            paramMap.putAll(businessMap);
            ruleParamMap.putAll(businessMap);
        }
        formulaRequest.setRuleParamMap(ruleParamMap);
        formulaRequest.setParamMap(paramMap);
        if (declareModel.getRefresh()) {
            // 1.计算动态行
            dynRowList = TemplateFormulaServiceHelper.getDynamicRowList(formulaRequest, declareModel.getRefresh(), null);
            formulaRequest.setDynRowList(dynRowList);

            // 纳税人
            DeclareService declareService = new DeclareService();
            // Taxpayer info for the report is built and also handed to the formula request as its
            // data map.
            Map<String, String> nsrxxMap = new DeclareService().createYbnsr(declareModel, true);
            formulaRequest.setDataMap(nsrxxMap);
            Map<String, EntityField> typeMap = TemplateUtils.getAllFieldTypeToShow(metaMap);
            //补动态行字段
            Map<String, EntityField> addedMetaTypeMap = new HashMap<>();
            // Each field whose dynamic row has n rows, with n above 1, gets copies of its field
            // type under the keys for rows 2 to n; with 3 rows, keys built with indexes 2 and 3
            // are added, so initCal computes a value for every expanded row.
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
            // Computes every template value from the formulas, the metadata and the expanded field
            // types.
            Map<String, String> calMap = TemplateFormulaServiceHelper.initCal(formulaRequest, metaMap, typeMap);
            // 计算的结果数据，要过滤掉不存在的表
            Iterator<String> it = calMap.keySet().iterator();
            // Results are dropped when the key is empty, has no '#', names a table outside the
            // template metadata, or belongs to a deleted dynamic row.
            while (it.hasNext()) {
                String t = it.next();
                if (StringUtil.isEmpty(t) || !t.contains("#")
                        || !declareService.checkTable(metaMap, t)
                        || declareService.isDelKey(dynRowList, t)) {
                    it.remove();
                }
            }
            // Taxpayer values are added after the computed values, so they win on any shared key.
            data.putAll(calMap);
            // 纳税人信息
            data.putAll(nsrxxMap);

            addDefaultData(data, metaMap, dynRowList);
        } else {
            // 报表数据
            Map<String, DynamicObjectCollection> map = YbnsrService.queryYbnsrTable(String.valueOf(declareModel.getId()),
                    metaMap);
            formulaRequest.setParamMap(paramMap);
            dynRowList = TemplateFormulaServiceHelper.getDynamicRowList(formulaRequest, declareModel.getRefresh(), map);
            // The map built here replaces the empty data map declared above.
            data = MapToTableUtils.tableToMap(map, metaMap);
        }
        responseModel.setId(id);
        responseModel.setTemplateId(templateId);
        // 把字段放进来
        responseModel.setMetaDataMap(metaMap);
        // 把数据放进来
        responseModel.setData(data);
        responseModel.setDynRowList(dynRowList);
        Map<String, String> param = new HashMap<>();
        // Each param value is stringified; a null value throws inside the try and is logged, and
        // its key is left out of the response params.
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            try {
                param.put(entry.getKey(), entry.getValue().toString());
            } catch (Exception e) {
                logger.error("Illigal params:" + e);
            }
        }
        responseModel.setParamMap(param);
        return responseModel;
    }

    /**
     * Puts "0", formatted for its field type, into every Decimal field of the template that has no
     * value yet, except fields of tables that have dynamic rows. The table name is the text before
     * the first '#', so a dynRowNo "t1#2" excludes "t1#1#amt", while a missing "t2#1#amt" gets a
     * zero.
     */
    private static void addDefaultData(Map<String, String> data, Map<String, String> metaMap,
                                       List<DynamicRowModel> dynRowList) {
        Map<String, String> dynTableMap = new HashMap<>();
        if (dynRowList != null) {
            for (DynamicRowModel dynamicRowModel : dynRowList) {
                String dynRowNo = dynamicRowModel.getDynRowNo();
                String tableName = dynRowNo.split("#")[0];
                dynTableMap.put(tableName, tableName);
            }
        }
        // 动态行存在的情况下，静态行不加0
        Map<String, EntityField> entityFieldMap = TemplateUtils.getAllEntity(metaMap);
        entityFieldMap.entrySet().stream().forEach(v -> {
            String key = v.getKey();
            String tableName = key.split("#")[0];
            EntityField fieldType = v.getValue();
            if ("Decimal".equals(fieldType.getFieldType()) && !data.containsKey(key) && !dynTableMap.containsKey(tableName)) {
                data.put(key, TemplateUtils.dataFormatPreSave("0", fieldType));
            }
        });
    }

    /**
     * 保存报表
     */
    @Override
    public Map<String, String> save(DeclareRequestModel declareRequest, Map<String, String> newData,
                                    Map<String, String> oldData, Map<String, String> metaMap) {
        Map<String, String> result = new HashMap<>();
        // The result map is never filled, so save always returns an empty map; a null request, id
        // or new data ends the call before any lock or query.
        if (null == declareRequest || null == declareRequest.getId() || null == newData) {
            return result;
        }
        DynamicObject declareObj = null;
        Long id = declareRequest.getId();
        // 有唯一键时加锁，并按组织属期查询最新数据
        DLock lock = null;
        // A unique key serialises saves for the same organisation and period, and it switches the
        // lookup of the existing record away from the id.
        String unitKey = declareRequest.getUniKey();
        if (StringUtil.isNotBlank(unitKey)) {
            lock = DLock.create(unitKey);
            // tryLock does not wait, so a concurrent save with the same key fails at once with a
            // business exception; the throw happens before the try block, so the finally never
            // unlocks a lock this call did not get.
            boolean getLock = lock.tryLock();
            if (!getLock) {
                throw new KDBizException(ResManager.loadKDString("存在正在保存的同组织属期的报表，请稍后重试！", "DrawBackDeclareServiceHelper_0", "taxc-bdtaxr-common", new Object[0]));
            }
            // The existing record is matched by organisation, template type, period start and end,
            // and extend params instead of by request id.
            declareObj = YbnsrServiceHelper.queryYbnsrWithEx(String.valueOf(declareRequest.getOrgId()), declareRequest.getTemplateType(), declareRequest.getSkssqq(), declareRequest.getSkssqz(), declareRequest.getExtendParams());
        } else {
            QFilter qFilter = new QFilter("id", "=", id);
            declareObj = QueryServiceHelper.queryOne(ENTITY_MAIN, "*", new QFilter[]{qFilter});
        }
        boolean isCreate = false;
        try {
            // The flag set here is not read later in this method.
            if (declareObj != null) {
                isCreate = true;
                // Refreshing an existing report in edit mode points the save at the stored record:
                // its id and billno overwrite those on the request and in newData, and oldData is
                // rebuilt so the values are written against what is stored.
                if (declareRequest.getRefresh() && "edit".equals(declareRequest.getOperation())) {
                    logger.error("进来重置！");
                    Long sbbId = declareObj.getLong("id");
                    declareRequest.setId(sbbId);
                    newData.put(NewObjectUtils.getIdByKey("tcvat_nsrxx"), String.valueOf(sbbId));
                    String billnoKey = "tcvat_nsrxx#1#billno";
                    newData.put(billnoKey, declareObj.getString("billno"));
                    resetBySbbId(declareRequest);
                    Map<String, DynamicObjectCollection> data = new HashMap<>();
                    DynamicObjectCollection temp = new DynamicObjectCollection();
                    // The stored tcvat_nsrxx row is wrapped under the main entity name and
                    // converted by template type into table#row#field form.
                    declareObj = QueryServiceHelper.queryOne("tcvat_nsrxx", "*", new QFilter[]{new QFilter("id", "=", sbbId)});
                    temp.add(declareObj);
                    data.put("tcetr_declare_main", temp);
                    Map<String, String> map = MapToTableUtils.tableToMap(data, declareRequest.getTemplateType());
                    oldData = map;
                }
            } else {
                // With no stored record, an empty old snapshot makes every new value count as new.
                oldData = new HashMap<>(32);
            }
            Map<String, String> tempMap = new HashMap<>(16);
            // Keys without '#' carry no table name and are dropped before the write, so they never
            // reach the table mapping.
            newData.entrySet().stream().filter(s -> s.getKey().contains("#")).forEach(s -> {
                String s1 = tempMap.put(s.getKey(), s.getValue());
            });
            // 只保留带表名的字段
            newData = tempMap;
            DataSaveService.mapToTable("tcetr_declare_main", newData, oldData, metaMap);
        } catch (Exception e) {
            // Failures are logged and rethrown so the caller sees them, and the finally block
            // still releases the lock.
            logger.error(e);
            throw e;
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        return result;
    }

    /**
     * A null id does nothing; otherwise the report tables stored under that id are deleted.
     */
    public static void deleteBySbbId(Long sbbId) {
        if (sbbId != null) {
            YbnsrService.deleteYbnsrTable(sbbId.toString());
        }
    }

    public static void resetBySbbId(DeclareRequestModel declareModel) {

    }

    /**
     * Returns null when the model is missing or its period start, period end or template type is
     * blank; query then returns an empty response.
     */
    public static Long getTemplateId(DeclareRequestModel declareModel) {
        if (null == declareModel || StringUtils.isBlank(declareModel.getSkssqq()) || StringUtils.isBlank(declareModel.getSkssqz()) || StringUtils.isBlank(declareModel.getTemplateType())) {
            return null;
        }
        return new DeclareService().getTemplateId(declareModel);
    }
}
