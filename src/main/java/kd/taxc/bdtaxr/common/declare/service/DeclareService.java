/*
 * Builds declaration request models, resolves the declaration template id through the remote
 * TemplateService, and creates the declaration's main data through a handler chosen by template
 * id. It also stores risk items for a declaration sheet and then refreshes the sheet's riskstatus
 * and riskcontent flags on tcvat_nsrxx inside one transaction. Pending risk-handling records come
 * from tctrc_handle_list through queryTctrcResult. Each record becomes a map whose keys id,
 * tctrcriskname and tctrcriskdesc are the ones saveRiskItem reads from riskResultList, so that
 * query's output can be passed straight into saveRiskItem. The class holds no per-instance state;
 * only the static logger and the two saveType constants are shared.
 */
package kd.taxc.bdtaxr.common.declare.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.BooleanEnum;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.declare.handler.NsrDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.NsrDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareService {

    private static Log LOGGER = LogFactory.getLog(DeclareService.class);

    /**
     * saveType value: with ONLY_RISK, saveRiskItem stores only risk results (itemtype "2") and
     * deletes only existing itemtype "2" rows, so stored check results (itemtype "1") survive.
     */
    public static final int ONLY_RISK = 1;
    /**
     * saveType value: with ALL_RISK, saveRiskItem stores both check results and risk results and
     * first deletes every existing row for the sheet.
     */
    public static final int ALL_RISK = 2;

    /**
     * 获取申报表模板id
     *
     * @param declareModel
     * @return
     */
    public Long getTemplateId(DeclareRequestModel declareModel) {
        // A missing zerodeclare key yields null and falls through to the normal template lookup;
        // only the exact string "1" selects the zero-declaration template.
        String zerodeclare = (String) declareModel.getBusinessMap().get("zerodeclare");
        if ("1".equals(zerodeclare)) {
            // The org id is passed as a String and both period bounds are parsed with the
            // yyyy-MM-dd pattern before the remote call; the result is cast to Long.
            return (Long) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TemplateService", "getZeroDeclareTemplateId", new Object[]{declareModel.getTemplateType(), String.valueOf(declareModel.getOrgId()), DateUtils.stringToDate(declareModel.getSkssqq(), "yyyy-MM-dd"), DateUtils.stringToDate(declareModel.getSkssqz(), "yyyy-MM-dd")});
        }
        return (Long) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TemplateService", "getTemplateId", new Object[]{declareModel.getTemplateType(), String.valueOf(declareModel.getOrgId()), DateUtils.stringToDate(declareModel.getSkssqq(), "yyyy-MM-dd"), DateUtils.stringToDate(declareModel.getSkssqz(), "yyyy-MM-dd")});
    }

    /**
     * 创建业务数据
     *
     * @param declareModel
     * @param isCreate
     * @return
     */
    public Map<String, String> createYbnsr(DeclareRequestModel declareModel, boolean isCreate) {
        // The handler implementation depends on the template id, so getTemplateId's result must
        // already be set on the model before this is called.
        NsrDeclareHandler handler = NsrDeclareServiceFactory.create(declareModel.getTemplateId());
        Map<String, String> map = handler.createDeclareMain(String.valueOf(declareModel.getId()), declareModel.getBillNo(), declareModel.getTemplateType(),
                String.valueOf(declareModel.getOrgId()), declareModel.getSkssqq(), declareModel.getSkssqz(), isCreate, declareModel.getExtendParams(), declareModel.getTemplateId());
        return map;
    }

    /**
     * 判断key是否以map中的某个表名开头
     *
     * @param metadataMap
     * @param key
     * @return
     */
    public boolean checkTable(Map<String, String> metadataMap, String key) {
        // A null map gives false. Any table name that prefixes the key gives true, so iteration
        // order does not matter; e.g. key "tcvat_main#1" with table "tcvat_main" returns true.
        if (null != metadataMap) {
            Iterator<String> it = metadataMap.keySet().iterator();
            while (it.hasNext()) {
                String tableName = it.next();
                if (key.startsWith(tableName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断key是否存在需要删除动态行的表中
     *
     * @param list
     * @param key
     * @return
     */
    public boolean isDelKey(List<DynamicRowModel> list, String key) {
        // True only when the key starts with a row model's dynRowNo and that model has a null or
        // empty row list; a matching prefix on a model that still has rows does not count.
        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (key.startsWith(dynRowNo) && (CollectionUtils.isEmpty(rowList) || rowList.size() == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 保存风险事项
     *
     * @param sbbId
     * @param checkResultList
     * @param riskResultList
     * @param saveType
     */
    public boolean saveRiskItem(String sbbId, List<Map<String, String>> checkResultList, List<Map<String, String>> riskResultList, int saveType) {
        LOGGER.info("保存风险事项的sbbid：{}", sbbId);
        // An empty sbbId or "0" is treated as success without reading or writing anything.
        if (StringUtils.isEmpty(sbbId) || "0".equals(sbbId)) {
            return true;
        }
        // Parsed outside the try block, so a non-numeric id throws NumberFormatException to the
        // caller instead of returning false.
        Long sbbid = Long.valueOf(sbbId);
        // The items are built before the transaction. If both lists are empty the collection stays
        // empty, yet the delete below still runs and clears the existing items.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        if (EmptyCheckUtils.isNotEmpty(checkResultList) || EmptyCheckUtils.isNotEmpty(riskResultList)) {
            // Check results are stored only for ALL_RISK; with ONLY_RISK they still drive
            // riskstatus below but are not saved.
            if (saveType == ALL_RISK && EmptyCheckUtils.isNotEmpty(checkResultList)) {
                for (Map<String, String> map : checkResultList) {
                    DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bdtaxr_declare_risk"));
                    dynamicObject.set("sbbid", sbbid);
                    dynamicObject.set("itemtype", "1");
                    dynamicObject.set("itemname", map.get("title"));
                    dynamicObject.set("riskdesc", map.get("content"));
                    collection.add(dynamicObject);
                }
            }

            if (EmptyCheckUtils.isNotEmpty(riskResultList)) {
                for (Map<String, String> map : riskResultList) {
                    DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("bdtaxr_declare_risk"));
                    dynamicObject.set("sbbid", sbbid);
                    dynamicObject.set("itemtype", "2");
                    dynamicObject.set("riskresolveid", map.get("id"));
                    dynamicObject.set("itemname", map.get("tctrcriskname"));
                    dynamicObject.set("riskdesc", map.get("tctrcriskdesc"));
                    collection.add(dynamicObject);
                }
            }
        }

        // TX.required joins or opens a transaction; any Throwable marks it for rollback, so the
        // delete, save and flag update are undone together and the method returns false.
        try (TXHandle handle = TX.required()) {
            try {
                //更新风险状态
                LOGGER.info("更新风险异常状态的sbbid：{}", sbbId);
                QFilter qfilter = new QFilter("id", "=", sbbid);
                DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING, new QFilter[]{qfilter});
                // When no tcvat_nsrxx record has this id, nothing is deleted or saved and the
                // method still returns true.
                if (null != nsrxx) {
                    QFilter qFilter = new QFilter("sbbid", "=", sbbid);

                    // 如果不包含一般事项
                    if (saveType == ONLY_RISK) {
                        // Restricting the delete to itemtype "2" is what keeps earlier check
                        // results when only risk results are refreshed.
                        qFilter.and("itemtype", "=", "2");
                    }
                    DeleteServiceHelper.delete("bdtaxr_declare_risk", qFilter.toArray());
                    if (collection.size() > 0) {
                        SaveServiceHelper.save(collection.toArray(new DynamicObject[collection.size()]));
                    }
                    boolean isUpdate = false;
                    // riskstatus is "1" when checkResultList has at least one entry, and "0" when
                    // it is null or empty, regardless of saveType.
                    String curruntRiskstatus = (checkResultList == null || checkResultList.size() == 0) ? "0" : "1";
                    String riskstatus = nsrxx.getString("riskstatus");
                    if (!curruntRiskstatus.equals(riskstatus)) {
                        nsrxx.set("riskstatus", curruntRiskstatus);
                        isUpdate = true;
                    }
                    // This query runs after the delete and save in the same transaction, so it
                    // sees the new rows. With ONLY_RISK, retained itemtype "1" rows alone can make
                    // riskcontent "abnormal" even if riskResultList is empty.
                    boolean exists = QueryServiceHelper.exists("bdtaxr_declare_risk", new QFilter("sbbid", "=", sbbid).toArray());
                    String curruntRisksContent = exists ? "abnormal" : "normal";
                    String riskcontent = nsrxx.getString("riskcontent");
                    if (!curruntRisksContent.equals(riskcontent)) {
                        nsrxx.set("riskcontent", curruntRisksContent);
                        isUpdate = true;
                    }
                    // The sheet is written back only when riskstatus or riskcontent actually
                    // changed.
                    if (isUpdate) {
                        SaveServiceHelper.update(nsrxx);
                    }
                }
            } catch (Throwable t) {
                handle.markRollback();
                LOGGER.error("保存风险事项单异常的sbbid：" + sbbId, t);
                return false;
            }
        }
        return true;
    }

    public void deleteRiskItem(Set<Object> sbbIds) {
        // A null or empty set does nothing; otherwise every risk row whose sbbid is in the set is
        // deleted, without a transaction opened here.
        if (EmptyCheckUtils.isNotEmpty(sbbIds)) {
            QFilter qFilter = new QFilter("sbbid", "in", sbbIds);
            DeleteServiceHelper.delete("bdtaxr_declare_risk", qFilter.toArray());
        }
    }

    /**
     * 获取申报模型
     *
     * @param orgId
     * @param type
     * @param skssqq
     * @param skssqz
     * @param templateId
     * @return
     */
    public DeclareRequestModel getRequestModel(String orgId, String type, String skssqq, String skssqz, long templateId) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        // Long.parseLong throws NumberFormatException for a non-numeric org id.
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setTemplateId(templateId);

        // The metadata map is loaded from the template's formula configuration by template id.
        Map<String, String> metaDataListByTmpId = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        requestModel.setMetaDataMap(metaDataListByTmpId);

        return requestModel;
    }

    /**
     * Same fields as getRequestModel but the template metadata map is not loaded, so
     * getMetaDataMap stays whatever DeclareRequestModel defaults to.
     */
    public DeclareRequestModel getRequestModelMulti(String orgId, String type, String skssqq, String skssqz, long templateId) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(type);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setTemplateId(templateId);
        return requestModel;
    }

    /**
     * 查询待处理事项
     *
     * @param org
     * @param templateType
     * @param skssqq
     * @param skssqz
     * @return
     */
    public List<Map<String, String>> queryTctrcResult(String org, String templateType, String skssqq, String skssqz) {
        // The pending-item query runs only when the license check returns false; otherwise the
        // empty list is returned.
        boolean isnothaslicense = LicenseCheckServiceHelper.check(org, null, "tctrc");
        List<Map<String, String>> tctrcResultMapList = new ArrayList<>();
        if (!isnothaslicense) {
            tctrcResultMapList = queryTctrcResultMapList(org, templateType, skssqq, skssqz);
        }
        return tctrcResultMapList;
    }

    /**
     * 查询待处理事项
     *
     * @param org
     * @param templateType
     * @param skssqq
     * @param skssqz
     * @return
     */
    private List<Map<String, String>> queryTctrcResultMapList(String org, String templateType, String skssqq, String skssqz) {
        List<Map<String, String>> resultList = new ArrayList<>(10);
        // Throws KDBizException unless the template type number matches exactly one record.
        String templateTypeId = queryTemplateTypeIdByNumber(templateType);
        QFilter qFilter = new QFilter("risk.sbbtype.fbasedataid", "=", templateTypeId);
        QFilter qFilter6 = new QFilter("risk.issbshow", "=", BooleanEnum.YES.getCode());
        // The period is widened to whole months: startdate must fall on or after the first day of
        // skssqq's month and enddate on or before the last day of skssqz's month.
        QFilter qFilter1 = new QFilter("startdate", ">=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(skssqq)));
        QFilter qFilter2 = new QFilter("enddate", "<=", DateUtils.getLastDateOfMonth(DateUtils.stringToDate(skssqz)));
        // Only risk-level ids 1, 2 and 3 are included.
        QFilter qFilter3 = new QFilter("rlevel.id", "in", Arrays.asList(1, 2, 3));
        QFilter qFilter4 = new QFilter("status", "in", Arrays.asList("0", "2"));
        // Combined condition: status is "0" or "2", or status is "1" with dealresult "3".
        qFilter4.or(new QFilter("status", "=", "1").and(new QFilter("dealresult", "=", "3")));
        QFilter qFilter5 = new QFilter("runorg.id", "=", Long.parseLong(org));
        // All seven filters are ANDed; only id, risk name, risk number and riskdesc are loaded,
        // which covers what createTctrcMap reads.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tctrc_handle_list", "id,risk.name,risk.number,riskdesc", new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3, qFilter4, qFilter5, qFilter6});
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            // An empty result returns a fresh mutable list, while the stream result below is
            // whatever Collectors.toList produces.
            return resultList;
        }
        return Arrays.stream(dynamicObjects).map(DeclareService::createTctrcMap).collect(Collectors.toList());
    }

    /**
     * 根据编码查询模板类型id
     *
     * @param templateType
     * @return
     */
    private String queryTemplateTypeIdByNumber(String templateType) {
        QFilter qFilter = new QFilter("number", "=", templateType);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tpo_template_type", "id", new QFilter[]{qFilter});
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据编码%s查询tctb_template_type未查询到记录", "TaxDeclarePlugin_25", "taxc-bdtaxr-common", new Object[0]), templateType));
        }
        // A number that matches several records is rejected just like one that matches none.
        if (dynamicObjects.length != 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("根据编码%s查询tctb_template_type查询到多条记录", "TaxDeclarePlugin_26", "taxc-bdtaxr-common", new Object[0]), templateType));
        }
        return dynamicObjects[0].getString("id");
    }

    /**
     * 构建待处理事项风险结果Map
     *
     * @param dynamicObject
     * @return
     */
    private static Map<String, String> createTctrcMap(DynamicObject dynamicObject) {
        Map<String, String> tctrcMap = new HashMap<>(16);
        tctrcMap.put("id", dynamicObject.getString("id"));
        // The risk name is inserted into the localized "%s异常" template, so the map holds the
        // formatted text, not the raw name.
        tctrcMap.put("tctrcriskname", String.format(ResManager.loadKDString("%s异常", "TaxDeclarePlugin_27", "taxc-bdtaxr-common", new Object[0]), dynamicObject.getString("risk.name")));
        tctrcMap.put("tctrcriskdesc", dynamicObject.getString("riskdesc"));
        return tctrcMap;
    }
}
