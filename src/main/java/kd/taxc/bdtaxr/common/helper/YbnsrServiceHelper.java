/*
 * Gathers entry points for declaration data, most of which pack their arguments into an Object
 * array, call a named method of the remote TpoYbnsrService through ServiceInvokeUtils, and unwrap
 * the TaxResult with getResultData. A few methods work locally instead. The getOrgInfoById
 * overloads taking primitive ids read the tax main record and build a field map, getAdditionalInfo
 * builds audit fields, and the two table queries turn remote primary-key lists into
 * DynamicObjectCollections through QueryServiceHelper. Every map this class builds itself goes
 * through the shared multiSet helper, which drops blank values and keys each value as main table
 * name, separator and field name. The queryMultiDeclareMain variants first derive their field list
 * from the main table's metadata, leaving out the attachment field.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class YbnsrServiceHelper {
    /**
     * Entity name the fixed-entity query methods pass to the invoker together with their field
     * list; the multi-template queries take their entity from the caller instead.
     */
    public static final String TCVAT_NSRXX = "tcvat_nsrxx";

    /**
     * Separator placed between the main table name and the field name in every key multiSet
     * writes.
     */
    public static final String SPLITSTRING = "#";

    /**
     * Variant of createYbnsr for callers without a bill number: it forwards every argument
     * unchanged and fills the billNo slot with null.
     */
    public static Map<String, String> createYbnsrNoBillNo(String id, String type, String orgId, String startData,
                                                          String endData, boolean isCreate, Map<String, Object> extendParams, Long templateId) {
        return createYbnsr(id, null, type, orgId, startData, endData, isCreate, extendParams, templateId);
    }

    /**
     * @return: 返回结果map。
     * @Description: 生成一般纳税人申报信息数据，结果是一个map。key是报表字段，value是值
     */
    public static Map<String, String> createYbnsr(String id, String billNo, String type, String orgId, String startData,
                                                  String endData, boolean isCreate, Map<String, Object> extendParams, Long templateId) {
        // The remote method receives the arguments by position in this array, so the array keeps
        // the same order as createYbnsr's parameters; the Map result is then unwrapped from the
        // TaxResult by getResultData.
        TaxResult<Map<String, String>> mapTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Map.class, "TpoYbnsrService",
                "createYbnsr", new Object[]{id, billNo, type, orgId, startData, endData, isCreate, extendParams, templateId});
        return ServiceInvokeUtils.getResultData(mapTaxResult);
    }

    /**
     * @Param:用于一般纳税人需要区分主数据维度的情况，设置主数据id
     *
     */
    public static Map<String, String> createYbnsrSetMainDataId(String id, String type, String orgId, String startData,
                                                               String endData, boolean isCreate, Map<String, Object> extendParams, String mainDataId, Long temlateId) {
        // The positions here differ from createYbnsr: the array carries no bill number, and
        // mainDataId sits just before the template id.
        TaxResult<Map<String, String>> mapTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Map.class, "TpoYbnsrService",
                "createYbnsrSetMainDataId", new Object[]{id, type, orgId, startData, endData, isCreate, extendParams, mainDataId, temlateId});
        return ServiceInvokeUtils.getResultData(mapTaxResult);
    }

    /**
     * Sends modelId ahead of the same nine arguments createYbnsr sends, to the remote method
     * createMultiCnDeclareMain.
     */
    public static Map<String, String> createMutiCnDeclareMain(Long modelId, String id, String billNo, String type, String orgId, String startData,
                                                              String endData, boolean isCreate, Map<String, Object> extendParams, Long templateId) {
        TaxResult<Map<String, String>> mapTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Map.class, "TpoYbnsrService",
                "createMultiCnDeclareMain", new Object[]{modelId, id, billNo, type, orgId, startData, endData, isCreate, extendParams, templateId});
        return ServiceInvokeUtils.getResultData(mapTaxResult);
    }

    /**
     * @return: 返回企业基础信息map
     * @Description: 获取企业基础信息map
     */
    public static Map<String, String> getOrgInfoById(Long orgId, String mainTable) {
        // Boxed Long overload whose lookup runs remotely, unlike the primitive-long overloads
        // below, which read the tax main record locally.
        TaxResult<Map<String, String>> mapTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Map.class, "TpoYbnsrService",
                "getOrgInfoById", new Object[]{orgId, mainTable});
        return ServiceInvokeUtils.getResultData(mapTaxResult);
    }


    /**
     * @return: 返回企业基础信息map
     * @Description: 获取企业基础信息map
     */
    public static Map<String, String> getOrgInfoByIdWithEx(Long orgId, String mainTable, Map<String, Object> extendParams) {
        // Same remote lookup as getOrgInfoById(Long, String), with extendParams passed as a third
        // argument.
        TaxResult<Map<String, String>> mapTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Map.class, "TpoYbnsrService",
                "getOrgInfoByIdWithEx", new Object[]{orgId, mainTable, extendParams});
        return ServiceInvokeUtils.getResultData(mapTaxResult);
    }

    /**
     * Builds the org info map locally for one org under one tax system. The tax main query is not
     * filtered by status. When it returns nothing, the map comes back empty; otherwise only the
     * first record is used. Each value goes through multiSet, so a blank value adds no key and
     * every key carries the mainTable prefix and "#".
     */
    public static Map<String, String> getOrgInfoById(long orgId, long taxSystem, String mainTable) {
        Map<String, String> map = new HashMap<String, String>();
        List<DynamicObject> taxMainList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsWithNoStatus(Collections.singletonList(orgId), taxSystem).getData();
        if (CollectionUtils.isEmpty(taxMainList)) {
            return map;
        }

        DynamicObject taxMain = taxMainList.get(0);
        if (taxMain != null) {
            // The tax org record supplies the taxpayer number, taxpayer name and org number, the
            // first two chosen by taxSystem; the other values are read from the tax main record
            // itself.
            DynamicObject taxorg = taxMain.getDynamicObject("taxorg");
            // 根据当前获取到的适用税种获取纳税识别号
            multiSet(map, "nsrsbh", TaxOrgUtil.getUnifiedsocialcodeByTaxSystem(taxorg, taxSystem), mainTable);
            // 根据当前获取到的适用税种获取纳税人名称
            multiSet(map, "nsrmc", TaxOrgUtil.getTaxpayerByTaxSystem(taxorg, taxSystem), mainTable);
            //税务机关
            multiSet(map, "taxauthority", taxMain.getString("taxoffice.id"), mainTable);
            //所属行业
            multiSet(map, "sshymc", taxMain.getString("codeandname.name"), mainTable);
            //源数据组织编码
            multiSet(map, "orgnumber", taxorg.getString("org.number"), mainTable);
            //法定代表人姓名
            multiSet(map, "fddbrxm", taxMain.getString("legalpeople"), mainTable);
            //注册类型
            multiSet(map, "registertype", taxMain.getString("registertype.name"), mainTable);
        }
        return map;
    }

    /**
     * Builds the base map first and only then adds the extendParams entries as text through
     * multiSet. An entry whose key matches a base field therefore replaces the base value: an
     * extendParams key "nsrmc" overwrites the value stored under mainTable#nsrmc. Null or empty
     * extendParams leaves the base map unchanged.
     */
    public static Map<String, String> getOrgInfoById(long orgId, long taxSystem, String mainTable, Map<String, Object> extendParams) {
        Map<String, String> map = getOrgInfoById(orgId, taxSystem, mainTable);
        // 处理其他必录属性填充
        if (null != extendParams && extendParams.size() != 0) {
            for (Map.Entry<String, Object> entry : extendParams.entrySet()) {
                // Null values are skipped here because toString would fail on them; values whose
                // text is blank are dropped later by multiSet.
                if (entry.getValue() != null) {
                    multiSet(map, entry.getKey(), entry.getValue().toString(), mainTable);
                }
            }
        }
        return map;
    }

    /**
     * @Param:根据给定的参数查询前一个月的申报表
     */

    public static String queryYbnsrPreMonth(String orgid, String type, String startData, String endData) {
        // Returns the remote service's String result as is; this class does not interpret it.
        TaxResult<String> stringTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(String.class, "TpoYbnsrService",
                "queryYbnsrPreMonth", new Object[]{orgid, type, startData, endData});
        return ServiceInvokeUtils.getResultData(stringTaxResult);
    }

    /**
     * Same inputs as queryYbnsrPreMonth plus a month count, sent as the fifth argument.
     */
    public static String queryYbnsrPre(String orgid, String type, String startData, String endData, int month) {
        TaxResult<String> stringTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(String.class, "TpoYbnsrService",
                "queryYbnsrPre", new Object[]{orgid, type, startData, endData, month});
        return ServiceInvokeUtils.getResultData(stringTaxResult);
    }

    /**
     * Takes only a start date point, with no end date.
     */
    public static String queryYbnsrPreByDatePoint(String orgid, String type, String startData) {
        TaxResult<String> stringTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(String.class, "TpoYbnsrService",
                "queryYbnsrPreByDatePoint", new Object[]{orgid, type, startData});
        return ServiceInvokeUtils.getResultData(stringTaxResult);
    }

    /**
     * Same four arguments as queryYbnsrPreMonth, sent to the remote method queryYbnsrPreYear.
     */
    public static String queryYbnsrPreYear(String orgid, String type, String startData, String endData) {
        TaxResult<String> stringTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(String.class, "TpoYbnsrService",
                "queryYbnsrPreYear", new Object[]{orgid, type, startData, endData});
        return ServiceInvokeUtils.getResultData(stringTaxResult);
    }

    /**
     * @Param:根据申报表id查询申报表数据
     */
    public static DynamicObject queryYbnsrWithId(String sbbid) {
        // Passes the entity name, the field string from DeclareConstant and an "id asc" ordering
        // string alongside the remote arguments, and types the result as a single DynamicObject.
        TaxResult<DynamicObject> dynamicObjectTaxResult = ServiceInvokeUtils.invokeTaxcTpoServiceWithObjQuery(TCVAT_NSRXX, DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                "TpoYbnsrService", "queryYbnsrWithId", "id asc", new Object[]{sbbid});
        return ServiceInvokeUtils.getResultData(dynamicObjectTaxResult);
    }

    /**
     * @Param:根据给定的参数查询申报表
     */

    public static DynamicObject queryYbnsrWithEx(String orgid, String type, String startData, String endData, Map<String, Object> extendParams) {
        // Same query shape as queryYbnsrWithId, but the remote arguments are org, type, date range
        // and extendParams instead of an id.
        TaxResult<DynamicObject> dynamicObjectTaxResult = ServiceInvokeUtils.invokeTaxcTpoServiceWithObjQuery(TCVAT_NSRXX, DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                "TpoYbnsrService", "queryYbnsrWithEx", "id asc", new Object[]{orgid, type, startData, endData, extendParams});
        return ServiceInvokeUtils.getResultData(dynamicObjectTaxResult);
    }

    /**
     * @Param: 是否创建数据
     * @return: Map<String, String>
     * @Description: 组装附加信息：创建人id、创建时间、状态、修改人id、修改时间
     */
    public static Map<String, String> getAdditionalInfo(String mainTable, boolean isCreate) {
        // Adds creator and createtime only when isCreate is true. Sets billstatus "A", modifier
        // and modifytime on every call, so an update map still refreshes the modification fields.
        // Times are formatted as yyyy-MM-dd HH:mm:ss from the current clock, and user ids come
        // from the current RequestContext.
        Map<String, String> map = new HashMap<String, String>();
        if (isCreate) {
            // 创建人id
            multiSet(map, "creator", RequestContext.get().getUserId(), mainTable);
            // 创建时间
            multiSet(map, "createtime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), mainTable);
        }
        // 单据状态
        multiSet(map, "billstatus", "A", mainTable);
        // 修改人id
        multiSet(map, "modifier", RequestContext.get().getUserId(), mainTable);
        // 修改时间
        multiSet(map, "modifytime", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"), mainTable);

        return map;
    }

    /**
     * Shared writer for every map this class builds. A blank value is not stored, so a missing
     * source value leaves the key absent rather than empty. With mainTable "tcvat_nsrxx" and key
     * "nsrsbh", the entry key is "tcvat_nsrxx#nsrsbh".
     */
    private static void multiSet(Map<String, String> map, String key, String value, String mainTable) {
        if (StringUtil.isNotBlank(value)) {
            map.put(mainTable + SPLITSTRING + key, value);
        }
    }

    /**
     * @Param:查询多模版的主表单据，extendFilter为自定义筛选条件
     * */

    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String type, String startData, String endData, QFilter extendFilter) {
        // The field list comes from mainTable's metadata rather than a fixed constant, so the
        // selection follows whatever fields that entity defines.
        String allFieldString = MetadataUtil.getAllFieldToQuery(mainTable);
        String[] allFields = allFieldString.split(",");
        StringBuilder allFielsStringBuilder = new StringBuilder();
        // Drops the attachment field and the comma that would follow it. With fields
        // "a,attachment,b", index 0 appends "a,", index 1 appends nothing, and the last index
        // appends "b" without a comma, giving "a,b".
        for (int i = 0; i < allFields.length; i++) {
            String field = allFields[i];
            if (!field.equals("attachment")){
                allFielsStringBuilder.append(field);
            }
            if (i != allFields.length - 1 && !field.equals("attachment")) {
                allFielsStringBuilder.append(",");
            }
        }

        // Uses the non-Query invoke variant with mainTable as the entity, and sends mainTable
        // again as the first remote argument, together with the caller's extendFilter.
        TaxResult<DynamicObject> dynamicObjectTaxResult = ServiceInvokeUtils.invokeTaxcTpoServiceWithObj(mainTable,
                allFielsStringBuilder.toString(),
                "TpoYbnsrService", "queryMultiDeclareMain", new Object[]{mainTable, orgId, type, startData, endData, extendFilter});
        return ServiceInvokeUtils.getResultData(dynamicObjectTaxResult);
    }

    /**
     * Same field filtering and remote arguments as queryMultiDeclareMain, but the result of the
     * remote method queryMultiDeclareMainList is typed as a list of DynamicObject.
     */
    public static List<DynamicObject> queryMultiDeclareMainList(String mainTable, Long orgId, String type, String startData, String endData, QFilter extendFilter) {
        String allFieldString = MetadataUtil.getAllFieldToQuery(mainTable);
        String[] allFields = allFieldString.split(",");
        StringBuilder allFielsStringBuilder = new StringBuilder();
        for (int i = 0; i < allFields.length; i++) {
            String field = allFields[i];
            if (!field.equals("attachment")){
                allFielsStringBuilder.append(field);
            }
            if (i != allFields.length - 1 && !field.equals("attachment")) {
                allFielsStringBuilder.append(",");
            }
        }
        TaxResult<List<DynamicObject>> dynamicObjectTaxResult = ServiceInvokeUtils.invokeTaxcTpoServiceWithObj(mainTable,
                allFielsStringBuilder.toString(),
                "TpoYbnsrService", "queryMultiDeclareMainList", new Object[]{mainTable, orgId, type, startData, endData, extendFilter});
        return ServiceInvokeUtils.getResultData(dynamicObjectTaxResult);
    }

    /**
     * Same as queryMultiDeclareMain, except that a map of extra parameters takes the place of the
     * QFilter as the last remote argument.
     */
    public static DynamicObject queryMultiDeclareMainEx(String mainTable, Long orgId, String type, String startData, String endData, Map<String, Object> saveDataDtoExtendParams) {
        String allFieldString = MetadataUtil.getAllFieldToQuery(mainTable);
        String[] allFields = allFieldString.split(",");
        StringBuilder allFielsStringBuilder = new StringBuilder();
        for (int i = 0; i < allFields.length; i++) {
            String field = allFields[i];
            if (!field.equals("attachment")){
                allFielsStringBuilder.append(field);
            }
            if (i != allFields.length - 1 && !field.equals("attachment")) {
                allFielsStringBuilder.append(",");
            }
        }

        TaxResult<DynamicObject> dynamicObjectTaxResult = ServiceInvokeUtils.invokeTaxcTpoServiceWithObj(mainTable,
                allFielsStringBuilder.toString(),
                "TpoYbnsrService", "queryMultiDeclareMainEx", new Object[]{mainTable, orgId, type, startData, endData, saveDataDtoExtendParams});
        return ServiceInvokeUtils.getResultData(dynamicObjectTaxResult);
    }

    public static List<DynamicObject> queryZzsSbb(List<String> orgList, String type, String startData,
                                                  String endData) {
        // Requests only the declarestatus, org and id fields of the entity rather than the full
        // field string used by the single-record queries.
        TaxResult<List<DynamicObject>> result = ServiceInvokeUtils.invokeTaxcTpoServiceWithObjQuery(TCVAT_NSRXX, "declarestatus,org,id",
                "TpoYbnsrService", "queryZzsSbb", "id asc", new Object[]{orgList, type, startData, endData});
        return ServiceInvokeUtils.getResultData(result);
    }

    public static List<DynamicObject> querySbbs(List<String> orgList, String type, String taxLimit, String startData,
                                                String endData) {
        // Same narrow field list as queryZzsSbb, with taxLimit sent between the type and the start
        // date.
        TaxResult<List<DynamicObject>> result = ServiceInvokeUtils.invokeTaxcTpoServiceWithObjQuery(TCVAT_NSRXX, "declarestatus,org,id",
                "TpoYbnsrService", "querySbbs", "id asc", new Object[]{orgList, type, taxLimit, startData, endData});
        return ServiceInvokeUtils.getResultData(result);
    }


    public static Boolean isExistsSbbs(List<String> orgList, List<String> typeList, String taxLimit, String startData, String endData) {
        // Takes a list of types rather than a single type, and returns only the remote Boolean.
        TaxResult<Boolean> booleanTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Boolean.class, "TpoYbnsrService",
                "isExistsSbbs", new Object[]{orgList, typeList, taxLimit, startData, endData});
        return ServiceInvokeUtils.getResultData(booleanTaxResult);
    }

    /**
     * @return: DynamicObject
     * @Description: 查询申报对象
     */

    public static DynamicObject queryYbnsr(String orgid, String stype, String startData, String endData, int month, boolean dateRange, Map<String, Object> extendParams) {
        // Passes the month count and the dateRange flag through untouched; how they narrow the
        // search is decided by the remote method queryYbnsr.
        TaxResult<DynamicObject> dynamicObjectTaxResult = ServiceInvokeUtils.invokeTaxcTpoServiceWithObjQuery(TCVAT_NSRXX, DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                "TpoYbnsrService", "queryYbnsr", "id asc", new Object[]{orgid, stype, startData, endData, month, dateRange, extendParams});
        return ServiceInvokeUtils.getResultData(dynamicObjectTaxResult);
    }

    /**
     * @Param:根据申报类型和主数据id查询申报表
     * */

    public static DynamicObject queryYbnsrByMainDataIdAndType(String stype, String mainDataId, Map<String, Object> extendParams) {
        // Looks the record up by type and main data id only, with no org or dates in the argument
        // array.
        TaxResult<DynamicObject> dynamicObjectTaxResult = ServiceInvokeUtils.invokeTaxcTpoServiceWithObjQuery(TCVAT_NSRXX, DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                "TpoYbnsrService", "queryYbnsrByMainDataIdAndType", "id asc", new Object[]{stype, mainDataId, extendParams});
        return ServiceInvokeUtils.getResultData(dynamicObjectTaxResult);
    }

    /**
     * @Param:查询一般纳税人申报表单集合
     * @return: 结果map，key是实体名字，value是数据集合
     */

    public static Map<String, DynamicObjectCollection> queryYbnsrTableByType(String type, String sbbid, String orgId, Map<String, Object> extendParams) {
        // The remote call returns, for each entity name, a list of primary keys. Each entity is
        // then queried locally with an id-in filter over all its fields from MetadataUtil, and the
        // collection is stored under the entity name. An unsuccessful result and a result with no
        // entities both give an empty map.
        Map<String, DynamicObjectCollection> map = new HashMap<>();
        TaxResult<Map<String, List<Object>>> result = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Map.class, "TpoYbnsrService",
                "queryYbnsrTableByType", new Object[]{type, sbbid, orgId, extendParams});
        if (result.isSuccess()) {
            Map<String, List<Object>> data = result.getData();
            for (Map.Entry<String, List<Object>> entry : data.entrySet()) {
                String entity = entry.getKey();
                List<Object> pks = entry.getValue();
                // One query per entity: an entity with five keys costs a single query with all
                // five ids in the filter, not five queries.
                DynamicObjectCollection temp = QueryServiceHelper.query(entity, MetadataUtil.getAllFieldStringNoCollection(entity), new QFilter[]{
                        new QFilter("id", "in", pks)
                });
                map.put(entity, temp);
            }
        }
        return map;
    }

    public static Map<String, DynamicObjectCollection> queryYbnsrTable(String sbbid, Map<String, String> tableMap) {

        // Same two-step load as queryYbnsrTableByType, except that the remote call takes sbbid and
        // tableMap instead of type, org and extendParams.
        Map<String, DynamicObjectCollection> map = new HashMap<>();
        TaxResult<Map<String, List<Object>>> result = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Map.class, "TpoYbnsrService",
                "queryYbnsrTable", new Object[]{sbbid, tableMap});
        if (result.isSuccess()) {
            Map<String, List<Object>> data = result.getData();
            for (Map.Entry<String, List<Object>> entry : data.entrySet()) {
                String entity = entry.getKey();
                List<Object> pks = entry.getValue();
                DynamicObjectCollection temp = QueryServiceHelper.query(entity, MetadataUtil.getAllFieldStringNoCollection(entity), new QFilter[]{
                        new QFilter("id", "in", pks)
                });
                map.put(entity, temp);
            }
        }
        return map;
    }

    /**
     * @Param:根据申报类型等条件删除一般纳税人数据
     * @return: 是否删除成功
     */
    public static Boolean deleteYbnsrTable(String type, String sbbid, String orgId, Map<String, Object> extendParams) {
        // Deletion is carried out remotely; the Boolean comes straight from the unwrapped service
        // result.
        TaxResult<Boolean> booleanTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Boolean.class, "TpoYbnsrService",
                "deleteYbnsrTable", new Object[]{type, sbbid, orgId, extendParams});
        return ServiceInvokeUtils.getResultData(booleanTaxResult);
    }

    /**
     * @Param:根据申报类型等条件删除一般纳税人数据
     * @return: 是否删除成功
     */
    public static Boolean deleteYbnsrTableByTableMap(String type, String sbbid, String orgId, Map<String, Object> extendParams, Map<String, String> tableMap) {
        // Sends the same deletion inputs as deleteYbnsrTable, with tableMap added as the fifth
        // argument.
        TaxResult<Boolean> booleanTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Boolean.class, "TpoYbnsrService",
                "deleteYbnsrTableByTableMap", new Object[]{type, sbbid, orgId, extendParams, tableMap});
        return ServiceInvokeUtils.getResultData(booleanTaxResult);
    }


    /**
     * Deletes by sbbid alone, with no type, org or extra parameters.
     */
    public static Boolean deleteYbnsrTableById(String sbbid) {
        TaxResult<Boolean> booleanTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Boolean.class, "TpoYbnsrService",
                "deleteYbnsrTableById", new Object[]{sbbid});
        return ServiceInvokeUtils.getResultData(booleanTaxResult);
    }

    /**
     * @Param:重置申报表对应的数据
     */

    public static Boolean resetYbnsrTable(String sbbid, String strTempId) {
        // Both ids are passed as strings; the template id is not parsed or checked here before the
        // remote call.
        TaxResult<Boolean> booleanTaxResult = ServiceInvokeUtils.invokeTaxcTpoCalculateService(Boolean.class, "TpoYbnsrService",
                "resetYbnsrTable", new Object[]{sbbid, strTempId});
        return ServiceInvokeUtils.getResultData(booleanTaxResult);
    }
}
