/*
 * Supports tax declaration templates in five ways. It finds which template version and entity
 * tables belong to a template type. It flattens stored rows into cell maps keyed
 * entity#ewblxh#field ('#', used for saving) or entity_ewblxh_field ('_', used for display). It
 * formats cell values by field metadata, and it deletes or clears declaration records. The key-map
 * builders cross each entity's ewblxh combo values with its fields outside BASE_FIELD_LAST, and
 * the show/save helpers swap the two separators. Rate cells of a few template types are multiplied
 * by 100 for display and divided back before saving. Every member is static; besides constants,
 * the shared state is BASE_FIELD_LAST and a local memory cache of type entries.
 */
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.LocalMemoryCacheHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 模板工具类
 */
public class TemplateUtilsOld {

    /**
     * Field id whose combo item values become the middle segment of every cell key built here;
     * dataToMap also reads each row's value of it to build keys.
     */
    public static final String EWBLXH = "ewblxh";
    /**
     * 主键分割：填报界面后台存储
     */
    public static final String SPLIT_STRING_SAVE = "#";

    /**
     * 主键分割：填报界面前台显示
     */
    public static final String SPLIT_STRING_SHOW = "_";

    /**
     * 税率放大的次数，用于填报界面和服务器保存，百分比放大
     */
    public static final int TAXRATE_EXPANDED_TIMES = 100;

    /**
     * 定义系统通用的默认值
     */
    public static final BigDecimal DEFAULT_VALUE = new BigDecimal("0.00");

    /**
     * 比较基准值
     */
    public static final BigDecimal COMPARE_STANDARD_VALUE = new BigDecimal("1.00");

    /**
     * Matches square brackets, ASCII and full-width parentheses, straight and curly double quotes,
     * and slashes; getFieldName removes every match from a display name.
     */
    public static final Pattern FIELDNAME_Pattern = Pattern.compile("[\\[\\]()（）\"“”/]");

    /**
     * Fallback pattern from getDecimalFormatByMetadataScale when no field metadata is given: no
     * grouping and two fixed decimals, e.g. 7 formats as "7.00".
     */
    public static final String DEFAULT_DECIMAL_FORMAT = "#####0.00";

    /**
     * Integer part without grouping; getDecimalFormatByMetadataScale appends the scale digits to
     * it, so scale 3 gives "#####0.000".
     */
    public static final String DECIMAL_INIT_FORMAT = "#####0";


    /**
     * 金额等微小数点一律一千分隔显示
     */
    public static final String MICROMETER_DECIMAL_INIT_FORMAT = "###,##0";

    /**
     * 按所属期起始日期获取模板
     */
    public static final int GET_TEMPLATE_MODEL_START = 1;

    /**
     * 按所属期结束日期获取模板
     */
    public static final int GET_TEMPLATE_MODEL_END = 0;

    /**
     * Field ids left out of every generated cell-key map (getFieldMap, the getEntityFieldMap
     * variants and getAllFieldTypeToShow).
     */
    private static final Set<String> BASE_FIELD_LAST = new HashSet<>();

    static {
        BASE_FIELD_LAST.add("id");
        BASE_FIELD_LAST.add(EWBLXH);
        BASE_FIELD_LAST.add("ewblname");
        BASE_FIELD_LAST.add("sbbid");
    }

    /**
     * Returns the set itself, not a copy, so anything a caller adds or removes changes which
     * fields all the key builders skip.
     */
    public static Set<String> getBaseFieldLast() {
        return BASE_FIELD_LAST;
    }

    /**
     * Cell keys in save form for the tcvat_nsrxx cells with ewblxh 1, used by
     * handleSpecialFieldValuePreSave to stamp modification data and copy the fjsf amount.
     */
    private static final String TCVAT_NSRXX_EWBLXH = "tcvat_nsrxx#1#ewblxh";

    private static final String TCVAT_NSRXX_MODIFYTIME = "tcvat_nsrxx#1#modifytime";

    private static final String TCVAT_NSRXX_MODIFIER = "tcvat_nsrxx#1#modifier";
    private static final String TCVAT_NSRXX_BQYBTSE = "tcvat_nsrxx#1#bqybtse";
    private static final String TCVAT_SB_FJSF_BQYBSE = "tcvat_sb_fjsf#9#bqybse";

    /**
     * 获取模板配置中所有的单据
     * @param typeId 模板类型
     * @return
     */
    public static Map<String,String> queryEntityByTypeId(String typeId) {
        // Reads entity id to entity name pairs from the type's entryentity rows, sorted by
        // entryentity.seq; the LinkedHashMap keeps that order for callers. Rows with an empty
        // entityid are skipped. A duplicate entityid keeps its first position but takes the last
        // name. Results are held in the "tctb" local cache under "tpo_template_type" plus typeId.
        LocalMemoryCache cache = LocalMemoryCacheHelper.getLocalCache("tctb");
        String key = "tpo_template_type" + typeId;
        Map<String, String> typeMap = (Map<String, String>) cache.get(key);
        if (null == typeMap) {
            typeMap = new LinkedHashMap<>();
            String fields = "entryentity.entityid as entityid,entryentity.entityname as entityname ";
            QFilter filter = new QFilter("id","=",typeId);
            DynamicObjectCollection entityList = QueryServiceHelper.query("tpo_template_type",fields,new QFilter[]{filter},"entryentity.seq");
            if (entityList != null && !entityList.isEmpty()) {
                for (DynamicObject dobj : entityList) {
                    if (StringUtil.isNotEmpty(dobj.getString("entityid"))) {
                        typeMap.put(dobj.getString("entityid"), dobj.getString("entityname"));
                    }
                }
            }
        }
        // The put runs on every call, hit or miss, and an empty result is stored as well.
        cache.put(key, typeMap);

        return typeMap;
    }

    /**
     * Loads the template and follows its type reference to that type's maintable; returns null
     * when the template or its type is missing.
     */
    public static String getMainTableByTemplateId(Long templateId) {
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template_old");
        if (templateObject != null) {
            DynamicObject dobj = (DynamicObject) templateObject.get("type");
            if (dobj != null) {
                return dobj.getString("maintable");
            }
        }
        return null;
    }

    public static String getMainTable(String type) {
        // Same lookup, but it starts from the type id; returns null when the type does not exist.
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(type, "tpo_template_type");
        if (templateObject != null) {
            return templateObject.getString("maintable");
        }
        return null;
    }

    public static Map<String,String> dataToMap(String entityId, String spitStr, QFilter[] filters) {
        // Queries every field listed in the metadata and flattens each row into cells keyed
        // entityId+spitStr+ewblxh+spitStr+fieldId. For example, with '#' a row whose ewblxh is 1
        // gives "tcvat_nsrxx#1#bqybtse". Values pass through dataFormatPreSave, so decimals keep
        // the metadata scale without grouping. Rows that share an ewblxh write to the same keys,
        // and the later row wins.
        Map<String,String> dataMap = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        String allFieldToQuery = MetadataUtil.getAllFieldToQuery(entityId);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId,allFieldToQuery,filters);
        if (collection != null && !collection.isEmpty()) {
            for (DynamicObject dObject : collection) {
                String ewbxh = dObject.getString(EWBLXH);
                for (EntityField field : entityInfo.getFieldList()) {
                    // A field that the metadata lists but the query result lacks is skipped rather
                    // than read.
                    if (!dObject.containsProperty(field.getFieldId())) {
                        continue;
                    }
                    Object obj = dObject.get(field.getFieldId());
                    String key = entityId+spitStr+ewbxh+spitStr+field.getFieldId();
                    // null值不放入结果
                    if(obj != null) {
                        dataMap.put(key, dataFormatPreSave(obj, field));
                    }
                }
            }
        }
        return dataMap;
    }

    public static Map<String,String> dataToMapForExport(String entityId, String spitStr, QFilter[] filters) {
        // Walks the comma-separated query field list instead of the metadata and formats with
        // dataFormat, so decimals and integers get thousands grouping and dates get a fixed
        // pattern.
        Map<String,String> dataMap = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        String allFieldToQuery = MetadataUtil.getAllFieldToQuery(entityId);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId,allFieldToQuery,filters);
        if (collection != null && !collection.isEmpty()) {
            String[] split = allFieldToQuery.split(",");
            // Indexes the metadata fields by id; if an id appears twice, the later field wins. A
            // queried field with no metadata entry gets null here, and dataFormat then falls back
            // to the value's toString.
            Map<String, EntityField> map = entityInfo.getFieldList().stream().collect(Collectors.groupingBy(a->a.getFieldId(), Collectors.reducing(new EntityField(),(m,n)->n)));
            for (DynamicObject dObject : collection) {
                String ewbxh = dObject.getString(EWBLXH);
                for (String field : split) {
                    Object obj = dObject.get(field);
                    String key = entityId+spitStr+ewbxh+spitStr+field;
                    // null值不放入结果
                    if(obj != null) {
                        dataMap.put(key, dataFormat(obj, map.get(field)));
                    }
                }
            }
        }
        return dataMap;
    }

    public static List<Map<String,String>> dataToMapSpecial(String entityId, String spitStr, QFilter[] filters) {
        // Reads a fixed column list from the given entity and returns one map per row; values are
        // plain toString output with no field formatting.
        List<Map<String,String>> dataList = new ArrayList<>();
        String allFields = "id,electronicfileno,leverno,address,taxername,nationtaxsn,localtaxsn,creditcode,registertype,accountway,codeandname,nationtaxorg,localtaxorg,isabroad,isvirtualnode,commitername,commiterphone,grouproll,superorgname,ispointcompany,ispubliccompany,stockno,org";
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId,allFields,filters);
        if (collection != null && !collection.isEmpty()) {
            int index = 1;
            // Keys are built under "tcvvt_clique_mcinfo" whatever entityId was queried. The index
            // stays 1, so every row's map uses the same keys, e.g.
            // "tcvvt_clique_mcinfo#1#taxername" when spitStr is '#'.
            entityId = "tcvvt_clique_mcinfo";
            for (DynamicObject dObject : collection) {
                Map<String,String> dataMap = new HashMap<>();
                for (String fieldId : allFields.split(",")) {
                    Object obj = dObject.get(fieldId);
                    String key = entityId+spitStr+index+spitStr+fieldId;
                    // null值不放入结果
                    if(obj != null) {
                        dataMap.put(key, obj.toString());
                    }
                }
                dataList.add(dataMap);
            }
        }
        return dataList;
    }

    public static void deleteData(String templateTypeId,String mainPk) {
        // Deletes one declaration across every entity listed on the type: the main table row by
        // id, and every other entity's rows by sbbid. mainPk must be numeric because it is parsed
        // to Long for the main table; the sbbid filter compares it as a string. The type must
        // exist, because its entries are read straight from the loaded object.
        DynamicObject dispatchorder = BusinessDataServiceHelper.loadSingle(templateTypeId, "tpo_template_type");
        DynamicObjectCollection entityList = dispatchorder.getDynamicObjectCollection("entryentity");
        String mainTable = dispatchorder.getString("maintable");
        if (entityList != null && !entityList.isEmpty()) {
            QFilter sbbIdFilter = new QFilter("sbbid", "=", mainPk);
            for (DynamicObject dobj : entityList) {
                String entityId = dobj.getString("entityid");
                if (mainTable.equals(entityId)) {
                    //删除主表
                    DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", "=", Long.parseLong(mainPk))});
                } else {
                    DeleteServiceHelper.delete(entityId, new QFilter[]{sbbIdFilter});
                }
            }
        }
    }


    /**
     * 是否存在已申报单据
     * @param orgId
     * @param templateTypeId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Boolean queryReportExists(String orgId,String templateTypeId, Date startDate, Date endDate,String taxLimit) {
        // Checks the type's main table for a declaration of the org whose skssqq and skssqz both
        // lie inside the given bounds. The bounds are passed through DateUtils.getDayFirst and
        // getDayLast. orgId must be numeric.
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", ">=", DateUtils.getDayFirst(startDate));
        QFilter skssqzFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));
        QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        // Type "fcscztdsys" also requires tcrettype to equal the same id; taxLimit narrows the
        // match only when it is non-null.
        if("fcscztdsys".equals(templateTypeId)){
            templateFilter.and(new QFilter("tcrettype", "=", "fcscztdsys"));
        }
        if(taxLimit != null){
            templateFilter.and(new QFilter("taxlimit", "=", taxLimit));
        }
        boolean exists = QueryServiceHelper.exists(mainTable, new QFilter[]{orgFilter, skssqqFilter, skssqzFilter,templateFilter});
        return exists;
    }

    /**
     * 删除申报单据
     * @param orgId
     * @param startDate
     * @param endDate
     */
    public static void deleteReport(Long orgId, String templateTypeId, Date startDate, Date endDate,String taxLimit) {
        // Shorthand that always removes the main-table rows along with the child rows.
        deleteReport(Boolean.TRUE,orgId,templateTypeId,startDate,endDate,taxLimit);
    }

        /**
         * 删除申报单据
         * @param deleteMainTable
         * @param orgId
         * @param startDate
         * @param endDate
         * @param taxLimit
         */
    public static void deleteReport(Boolean deleteMainTable, Long orgId, String templateTypeId, Date startDate, Date endDate,String taxLimit) {
        // Unlike queryReportExists, the period matches by equality: a declaration is removed only
        // when its skssqq and skssqz equal the given dates exactly. deleteMainTable is unboxed
        // later, so it must not be null.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqFilter = new QFilter("skssqq", "=", startDate);
        QFilter skssqzFilter = new QFilter("skssqz", "=", endDate);
        QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        if("fcscztdsys".equals(templateTypeId)){
            templateFilter.and(new QFilter("tcrettype", "=", "fcscztdsys"));
        }
        if(taxLimit != null){
            templateFilter.and(new QFilter("taxlimit", "=", taxLimit));
        }
        deleteReportByFilter(deleteMainTable,templateTypeId, orgFilter.and(skssqqFilter).and(skssqzFilter).and(templateFilter));
    }

    /**
     * 删除申报单据
     * @param deleteMainTable 是否完全删除主表,false则清空本期应补(退税)额字段
     * @param sbbids 删除的申报单据id
     * @param templateTypeId 模板类型
     */
    public static void deleteReport(Boolean deleteMainTable, Long[] sbbids, String templateTypeId){
        // Deletes by explicit main ids; the type filter stops ids that belong to another type from
        // matching.
        QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        templateFilter.and(new QFilter("id", "in",sbbids));
        deleteReportByFilter(deleteMainTable,templateTypeId, templateFilter);
    }

    /**
     * Variant keyed by serialno with an exact period; deleteBill plays the same role as
     * deleteMainTable.
     */
    public static void deleteReport(Boolean deleteBill, String serialno, Long orgId, String templateTypeId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqFilter = new QFilter("skssqq", "=", startDate);
        QFilter skssqzFilter = new QFilter("skssqz", "=", endDate);
        QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        templateFilter.and(new QFilter("serialno", "=", serialno));
        deleteReportByFilter(deleteBill,templateTypeId, orgFilter.and(skssqqFilter).and(skssqzFilter).and(templateFilter));
    }

    /**
     * Variant that narrows by tax authority id instead of taxLimit, with no fcscztdsys special
     * case.
     */
    public static void deleteReport(final Boolean deleteMainTable, final Long orgId, final String templateTypeId, final Date startDate, final Date endDate, final Long taxauthorityId) {
        final QFilter orgFilter = new QFilter("org", "=", orgId);
        final QFilter skssqqFilter = new QFilter("skssqq", "=", startDate);
        final QFilter skssqzFilter = new QFilter("skssqz", "=", endDate);
        final QFilter templateFilter = new QFilter("type", "=", templateTypeId);
        templateFilter.and(new QFilter("taxauthority", "=", taxauthorityId));
        deleteReportByFilter(deleteMainTable, templateTypeId, orgFilter.and(skssqqFilter).and(skssqzFilter).and(templateFilter));
    }

    /**
     * 根据qFilter删除申报单据
     * @param deleteMainTable 是否完全删除主表,false则清空本期应补(退税)额字段
     * @param templateTypeId 模板类型
     * @param filter 删除申报单据的过滤条件
     */
    private static void deleteReportByFilter(Boolean deleteMainTable, final String templateTypeId, QFilter filter) {
        //先要判断模板编码是否有效
        boolean exists = QueryServiceHelper.exists("tpo_template_type", templateTypeId);
        // An unknown type id returns without touching data. Otherwise the main ids matching the
        // filter are collected first. Then, for each id, the type's entry entities are walked in
        // their stored order. With deleteMainTable true, the main row and every other entity's
        // sbbid-linked rows are deleted. With false, the main row and any
        // tcvat_prepay_declare_bill row are kept, with bqybtse set to 0 and saved, while the other
        // entities are still deleted.
        if(!exists){
            return;
        }

        DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");
        DynamicObjectCollection collection = QueryServiceHelper.query(mainTable,"id", new QFilter[]{filter});
        if (collection != null && !collection.isEmpty()) {
            DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject dObject : collection) {
                // The id is kept both as a string and as a Long, so mainId must be numeric; each
                // entity later gets whichever form of the sbbid filter it expects.
                String mainId = dObject.getString("id");
                QFilter sbbIdFilter = new QFilter("sbbid", "=", mainId);
                QFilter sbbIdFilter1 = new QFilter("sbbid", "=", Long.parseLong(mainId));
                if (entityList != null && !entityList.isEmpty()) {
                    for (DynamicObject dobj : entityList) {
                        String entityId = dobj.getString("entityid");
                        if (mainTable.equals(entityId)) {
                            if (deleteMainTable) {
                                //删除主表
                                DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", "=", Long.parseLong(mainId))});
                            }else {
                                //清空本期应补(退税)额字段
                                try {
                                    // Saving goes through the "save" operation, so that
                                    // operation's rules apply. Any exception from the load or the
                                    // save is caught and ignored, and the loop moves on to the
                                    // remaining entities.
                                    DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(mainId, mainTable);
                                    nsrxx.set("bqybtse", 0);
                                    OperationServiceHelper.executeOperate("save", mainTable, new DynamicObject[]{nsrxx}, OperateOption.create());
                                } catch (Exception e) {
                                }
                            }

                        } else {
                            //预缴申报表单独处理
                            if ("tcvat_prepay_declare_bill".equals(entityId) && !deleteMainTable) {
                                // Loads only id and bqybtse of the row linked by sbbid; if no row
                                // is linked, nothing is saved.
                                DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(entityId, "id,bqybtse", new QFilter[]{sbbIdFilter});
                                if (nsrxx != null) {
                                    nsrxx.set("bqybtse", 0);
                                    OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[]{nsrxx}, OperateOption.create());
                                }
                            } else {
                                //确定过滤条件
                                QFilter qFilter;
                                // Entities listed in DeclareConstant.LONG_SBBID_ENTITIES compare
                                // sbbid as a Long; all others compare it as a string.
                                if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entityId)) {
                                    qFilter = sbbIdFilter1;
                                }else {
                                    qFilter = sbbIdFilter;
                                }
                                DeleteServiceHelper.delete(entityId, new QFilter[]{qFilter});
                            }
                        }
                    }
                }
            }
        }
    }

    public static DynamicObject getTemplateObjectById(String templateId) {
        // Returns the template row together with its type number, aliased as typenumber;
        // templateId must be numeric.
        QFilter qFilter2 = new QFilter("id", "=", Long.valueOf(templateId));
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_template_old", "id,number,content,content_tag,html_tag,type.number as typenumber",
                new QFilter[]{qFilter2});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }

    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgid, Date startDate, Date endDate) {
        // A version applies when its startdate is on or before startDate and its enddate is empty
        // or on or after endDate. Versions are read newest createtime first. No match gives null.
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        QFilter qFilter2 = new QFilter("startdate", "<=", startDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", endDate));
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tpo_template_old", "id,number,content,content_tag,html_tag,conditionjson,general",
                new QFilter[]{qFilter1, qFilter2, qFilter3}, "createtime desc");
        // A single applicable version is returned as is, without checking its condition or general
        // flag.
        if (dynamicObjectCollection.size() == 1) {
            return dynamicObjectCollection.get(0);
        } else if (dynamicObjectCollection.size() > 1) {
            //有多个版本时,先按条件匹配模板,其次取无条件的模板,最后取通用模板
            List<DynamicObject> configList = dynamicObjectCollection.stream().filter(a -> !a.getBoolean("general") && StringUtil.isNotEmpty(a.getString("conditionjson"))).collect(Collectors.toList());
            // With several versions, they are split into three groups, each kept newest first:
            // non-general with a conditionjson, non-general without one, and general.
            List<DynamicObject> configEmptyList = dynamicObjectCollection.stream().filter(a -> !a.getBoolean("general") && StringUtil.isEmpty(a.getString("conditionjson"))).collect(Collectors.toList());
            Optional<DynamicObject> generalOption = dynamicObjectCollection.stream().filter(a -> a.getBoolean("general")).findFirst();
            DynamicObject template = null;
            // Conditional versions are tried only when orgid is given. Each conditionjson becomes
            // a filter over tctb_tax_main_form fields, and dealAddress expands its address
            // conditions. A version matches if tctb_tax_main has a row for that org under the CHN
            // taxation system that satisfies the filter. The first match, which is the newest,
            // wins, and each candidate costs one query.
            if (StringUtil.isNotEmpty(orgid) && configList.size() > 0) {
                QFilter orgQfilter = new QFilter("orgid", "=", Long.valueOf(orgid));
                QFilter taxationsys = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()); // 默认只处理中国税制
                Optional<DynamicObject> optional = configList.stream().filter(dynamicObject -> {
                    String conditionjson = dynamicObject.getString("conditionjson");
                    QFilter qFilter4 = FilterBuilderUtils.buildFilter(conditionjson, "tctb_tax_main_form");
                    dealAddress(qFilter4);
                    DynamicObjectCollection query = QueryServiceHelper.query("tctb_tax_main", "id", new QFilter[]{qFilter4, orgQfilter, taxationsys});
                    return query.size() > 0;
                }).findFirst();
                if (optional.isPresent()) {
                    template = optional.get();
                }
            }
            // Fallback order: the newest unconditional non-general version, then the first general
            // one; null if neither group has entries.
            if (template == null) {
                if(configEmptyList.size() > 0){
                    template = configEmptyList.get(0);
                }else {
                    if (generalOption.isPresent()) {
                        template = generalOption.get();
                    }
                }
            }
            return template;
        } else {
            return null;
        }
    }

    /**
     * 更改条件下的地址问题,行政区域需要变为一个一个的行政区域来给In判断
     *
     * @param conditionFilters
     * @return
     */
    public static QFilter dealAddress(QFilter conditionFilters) {
        // Rewrites a condition on registeraddress.fullname or actualaddress.fullname into one on
        // the address reference. The value's names are resolved to bd_admindivision ids plus all
        // their descendants; "=" becomes "in", and "!=" or "<>" becomes "not in". For example, "=
        // X", where X has id 10 and children 11 and 12, becomes "in [10, 11, 12]". The property is
        // renamed even when no ids are found, in which case the value and operator stay. Nested
        // filters are handled recursively, and the same object is returned after being changed in
        // place.
        String property = conditionFilters.getProperty();
        Object value = conditionFilters.getValue();
        String cp = conditionFilters.getCP();
        if ("registeraddress.fullname".equals(property) || "actualaddress.fullname".equals(property)) {
            if ("registeraddress.fullname".equals(property)) {
                conditionFilters.__setProperty("registeraddress");
            } else if ("actualaddress.fullname".equals(property)) {
                conditionFilters.__setProperty("actualaddress");
            }
            List<String> subIds = getSubIds(value);
            if (EmptyCheckUtils.isNotEmpty(subIds)) {
                conditionFilters.__setValue(subIds);
                if (cp.equals("=")) {
                    conditionFilters.__setCP("in");
                } else if (cp.equals("!=") || cp.equals("<>")) {
                    conditionFilters.__setCP("not in");
                }
            }
        }
        // 获取所有的嵌套的过滤条件，此方法有嵌套
        List<QFilter.QFilterNest> nests = conditionFilters.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            dealAddress(nest.getFilter());
        }
        return conditionFilters;
    }

    /**
     * 获取地址及其所有下级行政区域的id
     *
     * @param value
     * @return
     */
    private static List<String> getSubIds(Object value) {
        // Accepts a single name or a list of names; any other value type yields null, and
        // dealAddress then leaves the value and operator alone. The exact fullname matches come
        // first in the result, followed by their descendants level by level.
        List<Object> names = null;
        if (value instanceof String) {
            names = Collections.singletonList((String) value);
        } else if (value instanceof List) {
            names = (List<Object>) value;
        }
        if (names != null) {
            DynamicObjectCollection admindivisions = QueryServiceHelper.query("bd_admindivision", "id,fullname", new QFilter("fullname", "in", names).toArray());
            List<String> parentIds = admindivisions.stream().map(a -> a.getString("id")).collect(Collectors.toList());
            ArrayList<String> collectIds = new ArrayList<>(parentIds.size());
            collectIds.addAll(parentIds);
            getSubLeverIds(parentIds, collectIds);
            return collectIds;
        } else {
            return null;
        }
    }

    /**
     * 再加载出子表父字段是parentIds目录的，并去除collectIds的已统计数据，剩下的继续递归查询
     *
     * @param parentIds
     * @param collectIds
     */
    private static void getSubLeverIds(List<String> parentIds, List<String> collectIds) {
        // Breadth-first walk. Each level runs one query for the children of parentIds; the ids are
        // converted to Long, so they must be numeric. Ids already collected are dropped, the rest
        // are appended, and the walk recurses on them. It stops once a level adds nothing new,
        // even if parent links loop. For example, parents [10] give children [11, 12], then 11's
        // child [13], then nothing, leaving [10, 11, 12, 13].
        DynamicObjectCollection admindivisions = QueryServiceHelper.query("bd_admindivision", "id", new QFilter("parent.id", "in", parentIds.stream().map(Long::valueOf).collect(Collectors.toList())).toArray());
        List<String> listTemp = admindivisions.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        listTemp.removeIf(a -> collectIds.contains(a)); // 过滤已核对过的数据
        if (listTemp.size() > 0) {
            collectIds.addAll(listTemp);
            getSubLeverIds(listTemp, collectIds);
        }
    }


    /**
     * Like the single-argument lookup, but the template must also belong to templateType, and
     * typenumber is not selected.
     */
    public static DynamicObject getTemplateObjectById(String templateType, String templateId) {
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        QFilter qFilter2 = new QFilter("id", "=", Long.valueOf(templateId));
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_template_old", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }


    public static DynamicObject getTemplateObject(String templateType, Date startDate, Date endDate) {
        // Needs a version covering the whole period, as in getTemplateObjectByConfig, but with no
        // ordering, conditions or general handling. When versions overlap, the first row the query
        // returns is taken.
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        QFilter qFilter2 = new QFilter("startdate", "<=", startDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", endDate));
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_template_old", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }

    public static DynamicObject getTemplateObjectPartCover(String templateType, Date startDate, Date endDate, int model) {
        // Needs a version covering only one date: startDate when model is GET_TEMPLATE_MODEL_START
        // or endDate is null, otherwise endDate; any other model value acts like
        // GET_TEMPLATE_MODEL_END. So for a period that spans a version change, model END returns
        // the version valid on the end date.
        QFilter qFilter1 = new QFilter("type", "=", templateType);
        Date modelDate;
        if (model == GET_TEMPLATE_MODEL_START || endDate == null) {
            modelDate = startDate;
        }else {
            modelDate = endDate;
        }
        QFilter qFilter2 = new QFilter("startdate", "<=", modelDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", ">=", modelDate));
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_template_old", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }


    public static Map<String,String> getAllFieldToShow(Map<String,String> listTab) {
        // For each entity id key of listTab (its values are unused), maps every save key to its
        // show key, e.g. "e#1#amt" to "e_1_amt". A null listTab gives an empty map.
        Map<String,String> map = new HashMap<>();
        if (listTab != null) {
            Iterator<String> iterator = listTab.keySet().iterator();
            while (iterator.hasNext()) {
                map.putAll(getFieldMap(iterator.next(), SPLIT_STRING_SAVE, SPLIT_STRING_SHOW));
            }
        }
        return map;
    }


    public static Map<String,String> getAllFieldToSave(Map<String,String> listTab) {
        // Reverse of getAllFieldToShow: show key to save key. listTab must not be null here.
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getFieldMap(iterator.next(), SPLIT_STRING_SHOW, SPLIT_STRING_SAVE));
        }
        return map;
    }

    public static Map<String, EntityField> getAllEntity(Map<String, String> entityMap) {
        // Field metadata for all entities in entityMap, keyed by save key. A null valSplit leaves
        // each copy's fieldId as the plain field id.
        Map<String, EntityField> map = new HashMap<>(16);
        for (Map.Entry<String, String> entity : entityMap.entrySet()) {
            map.putAll(TemplateUtilsOld.getEntityFieldMap(entity.getKey(), "#", null));
        }
        return map;
    }

    public static Map<String, EntityField> getAllEntityByType(String type,String keySplit) {
        // Same as getAllEntity, but for the entities configured on the type. keySplit decides
        // whether keys use '#' or '_', and it must match the keys the caller later looks up.
        Map<String, EntityField> map = new HashMap<>(16);
        Map<String, String> entityMap = TemplateUtilsOld.queryEntityByTypeId(type);
        for (Map.Entry<String, String> entity : entityMap.entrySet()) {
            map.putAll(TemplateUtilsOld.getEntityFieldMap(entity.getKey(), keySplit, null));
        }
        return map;
    }

    public static Map<String, String> getAllDataToShow(Map<String,String> dataMap, Map<String,EntityField> typeMap) {
        // Converts save-keyed data to show keys and formats each value with dataFormat. Keys
        // without '#' are copied unchanged. Keys with '#' need at least three segments because
        // segment 2 is read.
        Map<String, String> map = new HashMap<>();
        if (dataMap != null) {
            dataMap.entrySet().stream().forEach(v -> {
                if (v.getKey().contains(SPLIT_STRING_SAVE)) {
                    String key = v.getKey().replaceAll(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                    // Metadata is always looked up under ewblxh 1. For example, "e#3#amt" becomes
                    // "e_3_amt", formatted with the field stored at "e_1_amt". So typeMap must
                    // hold show keys for ewblxh 1; otherwise the value falls back to toString.
                    String ketTemp = v.getKey().split(SPLIT_STRING_SAVE)[0] + "_1_" + v.getKey().split(SPLIT_STRING_SAVE)[2];
                    map.put(key, dataFormat(v.getValue(), typeMap.get(ketTemp)));
                } else {
                    map.put(v.getKey(), v.getValue());
                }
            });
        }
        return map;
    }

    public static Map<String, String> getAllMapping(Map<String,String> dataMap) {
        // Maps each show key back to its save key for entries containing '#'; other entries are
        // dropped and the values are unused.
        Map<String, String> map = new HashMap<>();
        if (dataMap != null) {
            dataMap.entrySet().stream().forEach(v -> {
                if (v.getKey().contains(SPLIT_STRING_SAVE)) {
                    String key = v.getKey().replaceAll(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                    map.put(key, v.getKey());
                }
            });
        }
        return map;
    }


    public static Map<String, EntityField> getAllEntityShow(Map<String,String> listTab) {
        // Metadata keyed by save key, where each copy carries the show key as its fieldId: key
        // "e#1#amt" holds a field whose fieldId is "e_1_amt".
        Map<String, EntityField> map = new HashMap<>(16);
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getEntityFieldMap(iterator.next(), SPLIT_STRING_SAVE, SPLIT_STRING_SHOW));
        }
        return map;
    }


    public static Map<String, kd.taxc.bdtaxr.common.util.metadata.domain.EntityField> getAllFieldTypeToShow(Map<String,String> listTab) {
        // Keys each show key to the original metadata field, not a copy, so all ewblxh values of a
        // field share one instance whose fieldId is the plain id. An entity without an ewblxh
        // field contributes nothing.
        Map<String, EntityField> map = new HashMap<>();
        for ( Map.Entry<String, String> entry : listTab.entrySet()) {
            EntityInfo entityInfo = MetadataUtil.getEntityById(entry.getKey());
            List<ValueMapItem> ewblxhItems = null;
            for (EntityField entityField : entityInfo.getFieldList()) {
                if (("ewblxh").equals(entityField.getFieldId())) {
                    ewblxhItems = entityField.getComboItems();
                    break;
                }
            }
            if(ewblxhItems != null){
                for (ValueMapItem item : ewblxhItems) {
                    for (EntityField entityField : entityInfo.getFieldList()) {
                        if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                            String key = entityInfo.getEntityId() + SPLIT_STRING_SHOW + item.getValue() + SPLIT_STRING_SHOW + entityField.getFieldId();
                            map.put(key,entityField);
                        }
                    }
                }
            }
        }
        return map;
    }

    public static String dataFormat(Object dataObj, EntityField fieldType) {
        // Formats without an entity id, so the tdm_finance_main org branch never applies.
        return dataFormat(null,dataObj,fieldType);
    }

    public static String dataFormat(String entityId, Object dataObj, EntityField fieldType) {
        // Display formatting, chosen by field type. Decimal values get grouping at the metadata
        // scale with HALF_UP, e.g. scale 2 turns 1234.565 into "1,234.57"; unparseable text is
        // returned as is. Integer values go through formatInteger with grouping. Null metadata and
        // other types return toString.
        if(dataObj == null){
            return null;
        }
        if(fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    DecimalFormat decimalFormat=new DecimalFormat(getDecimalFormatByMetadataScale(fieldType, MICROMETER_DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            } else if ("DateTime".equals(fieldType.getFieldType()) || "Date".equals(fieldType.getFieldType())) {
                String format = "yyyy-MM-dd HH:mm:ss";
                if("Date".equals(fieldType.getFieldType())){
                    format = "yyyy-MM-dd";
                }
                SimpleDateFormat df = new SimpleDateFormat(format);
                try {
                    // Date values are formatted directly. Strings are first parsed with the same
                    // pattern, so a date-only string for a DateTime field fails and yields "".
                    Date date = dataObj instanceof Date ? (Date) dataObj : df.parse(String.valueOf(dataObj));
                    return DateUtils.format(date, format);
                } catch (Exception e) {
                    return "";
                }
            } else if ("Integer".equals(fieldType.getFieldType())) {
                return formatInteger(dataObj,MICROMETER_DECIMAL_INIT_FORMAT);
            }else if(entityId != null && "tdm_finance_main".equals(entityId) && "org".equals(fieldType.getFieldId())){
                Long orgId = Long.parseLong(dataObj.toString());
                QFilter qFilter = new QFilter("org","=",orgId);
                DynamicObject object = BusinessDataServiceHelper.loadSingle(entityId, "id,org.number", new QFilter[]{qFilter});
                if (object != null) {
                    return object.getString("org.number");
                }
            }
        }

        return dataObj.toString();
    }

    public static String defaultDataFormat(Object dataObj, EntityField fieldType) {
        // Decimal values always get two fixed decimals without grouping, ignoring the metadata
        // scale, e.g. 3.14159 becomes "3.14". Dates are formatted only when they are already Date
        // objects, and integers and strings pass through as toString.
        if(dataObj == null){
            return null;
        }
        if(fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    DecimalFormat decimalFormat=new DecimalFormat(DEFAULT_DECIMAL_FORMAT);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            } else if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date)dataObj, "yyyy-MM-dd HH:mm:ss");
            }else if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date)dataObj, "yyyy-MM-dd");
            }
        }
        return dataObj.toString();
    }

    public static String dataFormatPreSave(Object dataObj, EntityField fieldType) {
        // Storage-side counterpart of dataFormat. Decimals keep the metadata scale but without
        // grouping, e.g. scale 2 turns 1234.5 into "1234.50", so the text parses back as a number.
        // Dates must already be Date objects, and integers keep their own decimal digits through
        // formatInteger.
        if(dataObj == null){
            return null;
        }
        if(fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    DecimalFormat decimalFormat=new DecimalFormat(getDecimalFormatByMetadataScale(fieldType, DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            } else if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date)dataObj, "yyyy-MM-dd HH:mm:ss");
            }else if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date)dataObj, "yyyy-MM-dd");
            } else if ("Integer".equals(fieldType.getFieldType())) {
                return formatInteger(dataObj,DECIMAL_INIT_FORMAT);
            }
        }
        return dataObj.toString();
    }

    /**
     * 单据传递过来的主表数据值的格式化
     *
     * @param dataObj 传递过来主表数据值
     * @param fieldType 字段类型
     * @param expandedTimes 放大的倍数
     * @return String类型的值
     */
    public static String dataFormat(Object dataObj, EntityField fieldType, int expandedTimes) {
        // Used to show rate cells as percentages. Apart from the scaling, formatting matches
        // dataFormatPreSave, with no grouping.
        if(dataObj == null){
            return null;
        }
        if(fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    // Values at or below 1 are treated as fractions and multiplied by
                    // expandedTimes, while larger ones are taken as already scaled. For example,
                    // with 100 and scale 2, 0.25 gives "25.00" and 3 stays "3.00". Zero and
                    // negatives are multiplied too: -0.5 becomes "-50.00".
                    if (bd.compareTo(COMPARE_STANDARD_VALUE) <= 0) {
                        bd = bd.multiply(new BigDecimal(expandedTimes));
                    }
                    DecimalFormat decimalFormat=new DecimalFormat(getDecimalFormatByMetadataScale(fieldType, DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            } else if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date)dataObj, "yyyy-MM-dd HH:mm:ss");
            }else if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date)dataObj, "yyyy-MM-dd");
            }else if ("Integer".equals(fieldType.getFieldType())) {
                return formatInteger(dataObj,DECIMAL_INIT_FORMAT);
            }
        }
        return dataObj.toString();
    }

    /**
     * Keeps exactly as many decimals as the text has, so no digits are rounded away. For example,
     * "12.50" with "#####0" becomes "12.50", and "1234" with the grouping pattern becomes "1,234".
     * Non-numeric text is returned unchanged.
     */
    @Deprecated
    private static String formatInteger(Object dataObj,String initFormat){
        try {
            String val = dataObj.toString();
            BigDecimal bd = new BigDecimal(val);
            StringBuilder format = new StringBuilder(initFormat);
            if (val.contains(".")) {
                String decimalPlace = val.substring(val.lastIndexOf('.') + 1);
                int scale = decimalPlace.length();
                for (int i = 0; i < scale; i++) {
                    if (i == 0) {
                        format.append('.');
                    }
                    format.append('0');
                }
            }
            DecimalFormat decimalFormat=new DecimalFormat(format.toString());
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            return decimalFormat.format(bd);
        } catch (Exception e) {
            return dataObj.toString();
        }
    }

    /**
     * Appends '.' and one '0' per metadata scale digit to initFormat; scale 0 leaves it unchanged
     * and gives whole numbers. For example, "###,##0" with scale 4 gives "###,##0.0000".
     * defaultDecimalFormat is returned only when fieldType is null.
     */
    public static String getDecimalFormatByMetadataScale(EntityField fieldType,String initFormat, String defaultDecimalFormat){
        if(null != fieldType){
            StringBuilder format = new StringBuilder(initFormat);
            int scale = fieldType.getScale();
            for (int i = 0; i < scale; i++) {
                if (i == 0) {
                    format.append('.');
                }
                format.append('0');
            }
            return format.toString();
        }
        return defaultDecimalFormat;
    }

    private static Map<String,String> getFieldMap(String entityId, String keySplit, String valSplit) {
        // Builds one entry for each pair of ewblxh combo value and metadata field outside
        // BASE_FIELD_LAST. The key joins entity id, combo value and field id with keySplit, and
        // the value joins them with valSplit. For example, combo values 1 and 2 with fields amt
        // and rate give four entries, such as "e#1#amt" to "e_1_amt". An entity without an ewblxh
        // field, or whose combo items are null, yields an empty map.
        Map<String,String> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if ((EWBLXH).equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }
        if(ewblxhItems != null){
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        String key = entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId();
                        String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                        map.put(key,value);
                    }
                }
            }
        }
        return map;
    }

    public static Map<String,EntityField> getEntityFieldMap(String entityId, String keySplit, String valSplit) {
        // Same key scheme as getFieldMap, but each entry is a fresh EntityField copy carrying the
        // combo value as ewblxh and, when present, the item's localized name as ewblName, so
        // copies for different ewblxh values differ. fieldId is the plain id when valSplit is
        // null, otherwise the joined value string.
        Map<String,EntityField> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if ((EWBLXH).equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }
        if(ewblxhItems != null){
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        String key = entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId();
                        //value在前台显示的时候，格式固定
                        String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                        EntityField field = new EntityField();
                        field.setEntityId(entityField.getEntityId());
                        field.setEntityName(entityField.getEntityName());
                        if(valSplit == null) {
                            field.setFieldId(entityField.getFieldId());
                        }else {
                            field.setFieldId(value);
                        }
                        field.setFieldType(entityField.getFieldType());
                        field.setFieldName(entityField.getFieldName());
                        field.setMaxLength(entityField.getMaxLength());
                        field.setPrecision(entityField.getPrecision());
                        field.setScale(entityField.getScale());
                        field.setComboItems(entityField.getComboItems());
                        field.setBaseEntityId(entityField.getBaseEntityId());
                        field.setDisplayProp(entityField.getDisplayProp());
                        field.setEwblxh(item.getValue());
                        field.setFormat(entityField.getFormat());
                        if(item.getName() != null){
                            field.setEwblName(item.getName().getLocaleValue());
                        }
                        map.put(key,field);
                    }
                }
            }
        }
        return map;
    }

    public static Map<String, EntityField> getEntityFieldMapForAllImportCheck(String entityId, String keySplit, String valSplit) {
        // Same as getEntityFieldMap, except that keys are wrapped as "${" + key + "}", e.g.
        // "${e#1#amt}".
        Map<String,EntityField> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if ((EWBLXH).equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }
        if(ewblxhItems != null){
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        String key = "${" + entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId() + "}" ;
                        //value在前台显示的时候，格式固定
                        String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                        EntityField field = new EntityField();
                        field.setEntityId(entityField.getEntityId());
                        field.setEntityName(entityField.getEntityName());
                        if(valSplit == null) {
                            field.setFieldId(entityField.getFieldId());
                        }else {
                            field.setFieldId(value);
                        }
                        field.setFieldType(entityField.getFieldType());
                        field.setFieldName(entityField.getFieldName());
                        field.setMaxLength(entityField.getMaxLength());
                        field.setPrecision(entityField.getPrecision());
                        field.setScale(entityField.getScale());
                        field.setComboItems(entityField.getComboItems());
                        field.setBaseEntityId(entityField.getBaseEntityId());
                        field.setDisplayProp(entityField.getDisplayProp());
                        field.setEwblxh(item.getValue());
                        field.setFormat(entityField.getFormat());
                        if(item.getName() != null){
                            field.setEwblName(item.getName().getLocaleValue());
                        }
                        map.put(key,field);
                    }
                }
            }
        }
        return map;
    }


    public static Map<String,String> getAllEntityFieldMap(Map<String,String> listTab) {
        // Merges, for every entity key in listTab, a map from save key to readable label; listTab
        // must not be null.
        Map<String,String> map = new HashMap<>();
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getEntityFieldMap(iterator.next()));
        }
        return map;
    }

    private static Map<String,String> getEntityFieldMap(String entityId) {
        // Labels each cell as entity name, combo item name and field name joined with '#'. The two
        // names pass through getFieldName, which strips brackets, quotes and slashes. Every combo
        // item must have a name, since its localized value is read directly.
        Map<String,String> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if ((EWBLXH).equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }
        if(ewblxhItems != null){
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        String key = entityInfo.getEntityId() + SPLIT_STRING_SAVE + item.getValue() + SPLIT_STRING_SAVE + entityField.getFieldId();
                        //value在前台显示的时候，格式固定
                        String value = entityInfo.getEntityName() + SPLIT_STRING_SAVE + getFieldName(item.getName().getLocaleValue()) + SPLIT_STRING_SAVE + getFieldName(entityField.getFieldName());
                        map.put(key,value);
                    }
                }
            }
        }
        return map;
    }

    public static String getFieldName(String fieldName) {
        // Null passes through. For example, "Amount (CNY)/total" becomes "Amount CNYtotal"; only
        // the ends are trimmed, so inner spaces stay.
        if(fieldName == null){
            return fieldName;
        }
        Matcher matcher = FIELDNAME_Pattern.matcher(fieldName);
        return matcher.replaceAll("").trim();
    }

    /**
     * 特殊处理，税率字段按百分比放大显示
     *
     * @param type
     * @param dataMap
     */
    public static void handleTaxRateOnFormShowByTypeAndField(String type, Map<String, String> dataMap) {
        // Only for the four types accepted by checkTemplateType, rate cells in dataMap are
        // replaced in place by their percent form. dataMap is expected to use show keys, since the
        // metadata is looked up by '_' keys. A cell with no metadata entry keeps its text. For
        // example, "0.13" at scale 2 becomes "13.00".
        Map<String, EntityField> allEntityByType = getAllEntityByType(type,TemplateUtilsOld.SPLIT_STRING_SHOW);
        if (checkTemplateType(type)) {
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if(checkRateColumnByCellKey(key)){
                    dataMap.put(key, TemplateUtilsOld.dataFormat(value, allEntityByType.get(key), TAXRATE_EXPANDED_TIMES));
                }
            }
        }
    }

    /**
     * 特殊处理，税率字段按百分比还原后入库
     *
     * @param templateType
     * @param newMap 入库MAP
     */
    public static void handleSpecialFieldValuePreSave(String templateType, Map<String, String> newMap) {
        // 补充修改人、修改时间
        if (newMap.containsKey(TCVAT_NSRXX_EWBLXH)){
            // When the map holds the "tcvat_nsrxx#1#ewblxh" cell, the save also records the
            // current time and the user id as that row's modifytime and modifier.
            newMap.put(TCVAT_NSRXX_MODIFYTIME, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));// 统一修改修改时间
            newMap.put(TCVAT_NSRXX_MODIFIER, RequestContext.get().getUserId());// 统一修改修改人
        }

        // For type "fjsf", the tcvat_nsrxx bqybtse cell takes the value of the
        // "tcvat_sb_fjsf#9#bqybse" cell; if that cell is absent, null is stored.
        if (StringUtils.equals("fjsf", templateType)) {
            newMap.put(TCVAT_NSRXX_BQYBTSE, newMap.get(TCVAT_SB_FJSF_BQYBSE));
        }



        // Reverses the display scaling, but only for checkTemplateType types, using metadata keyed
        // with '#' to match the save-form keys in newMap.
        if (checkTemplateType(templateType)) {
            Map<String, EntityField> allEntityByType = getAllEntityByType(templateType,TemplateUtilsOld.SPLIT_STRING_SAVE);
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if(checkRateColumnByCellKey(key)){
                    // Blank values become "0.00", and values at or below 1 are kept as fractions.
                    // Larger values are divided by 100 at the field's metadata scale, or at 4
                    // places when no metadata matches. For example, "13" becomes 0.13, while
                    // "0.13" stays. Non-numeric text makes new BigDecimal throw
                    // NumberFormatException.
                    newMap.put(key, StringUtils.isNotBlank(value) ?
                            (new BigDecimal(value).compareTo(COMPARE_STANDARD_VALUE) <= 0 ? value : BigDecimalUtil.divideObject(value, Integer.valueOf(TAXRATE_EXPANDED_TIMES), null == allEntityByType.get(key) ? 4 : allEntityByType.get(key).getScale()).toString())
                            : DEFAULT_VALUE.toString());
                }
            }
        }
    }

    /**
     * Template types whose rate cells are scaled: qysdsnb, qysdsjb, yhs and fcscztdsys.
     */
    private static boolean checkTemplateType(String type) {
        return StringUtils.equals("qysdsnb", type)
                || StringUtils.equals("qysdsjb", type)
                || StringUtils.equals("yhs", type)
                || StringUtils.equals("fcscztdsys", type);
    }

    /**
     * Decides rate cells purely by substring. Because && binds tighter than ||, each clause pairs
     * an entity id with a field fragment. tccit_qysds_a105050 matches only ewblxh 3, in either key
     * form. The other entities match any ewblxh and any key containing the fragment, e.g. every
     * tccit_qysds_zb key containing "sl".
     */
    private static boolean checkRateColumnByCellKey(String key) {
        return key.contains("tccit_qysds_a105050"+SPLIT_STRING_SHOW+"3"+SPLIT_STRING_SHOW)
                ||key.contains("tccit_qysds_a105050"+SPLIT_STRING_SAVE+"3"+SPLIT_STRING_SAVE)
                ||key.contains("tccit_qysds_a100000")&&key.contains("sl1")
                ||key.contains("tccit_qysds_a105060")&&key.contains("ssgdkce")
                ||key.contains("tccit_qysds_zb")&&key.contains("sl")
                ||key.contains("tcsd_zb")&&key.contains("applicablerate")
                ||(key.contains("tcret_housetax_price")||key.contains("tcret_housetax_hire"))&&key.contains("taxrate")
                ||key.contains("tcret_housetax_price")&&key.contains("taxationratio")
                ||(key.contains("tcret_housetax_p_info")||key.contains("tcret_housetax_h_info"))&&key.contains("taxrate")
                ||key.contains("tcret_housetax_p_info")&&key.contains("taxationratio")
                ;
    }

    /**
     * @title  格式化字符串为一千分隔以及小数点后保留对应位数
     * @param text 待处理字符串
     * @return 处理好的一千分隔以及小数点后保留对应个位数的字符串
     */
    public static String formatMicrometer(String text){
        // The number of characters after the first '.' picks the pattern: none keeps a trailing
        // '.', one or four keep that many, and any other count rounds to two. For example,
        // "1234.5" gives "1,234.5", "1234.567" gives "1,234.57" and "1234" gives "1,234". A '.' at
        // index 0 falls to the integer pattern, and unparseable text formats as zero.
        DecimalFormat df = null;
        if(text.indexOf('.') > 0){
            if(text.length() - text.indexOf('.')-1 == 0){
                df = new DecimalFormat("###,##0.");
            }else if (text.length() - text.indexOf('.')-1 == 1) {
                df = new DecimalFormat("###,##0.0");
            }else if (text.length() - text.indexOf('.')-1 == 4) {
                df = new DecimalFormat("###,##0.0000");
            }
            else{
                df = new DecimalFormat("###,##0.00");
            }
        }else{
            df = new DecimalFormat("###,##0");
        }
        double number = 0.0;
        try {
            number = Double.parseDouble(text);
        } catch (Exception e) {
            number = 0.0;
        }
        return df.format(number);
    }

    /**
     * 获取浮动模板配置对象
     *
     * @param baseTemplateId 基础数据模板id（TC创建的模板）
     * @param orgId        组织机构 id
     * @param startDate    所属期开始时间
     * @param endDate      所属期结束时间
     * @return
     */
    public static DynamicObject getDynamicTemplateObject(Long baseTemplateId, String orgId, String startDate, String endDate) {
        // Finds the tctb_template_float row for the org and base template whose skssqq equals
        // startDate and whose skssqz is no later than the last day of endDate's month. Both dates
        // are strings parsed by DateUtils.stringToDate, and orgId must be numeric. With several
        // matches, the first row returned is used; with none, the result is null.
        QFilter qFilter1 = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter qFilter2 = new QFilter("skssqq", "=",DateUtils.addMonth(DateUtils.stringToDate(startDate),0)); // 起始时间为浮动模板配置的开始日期
        QFilter qFilter3 = new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endDate),0))); // 结束时间为浮动模板配置的结束日期
        QFilter qFilter4 = new QFilter("basetemplateid", "=", baseTemplateId);
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template_float", "id,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2,qFilter3,qFilter4});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }

    /**
     * 获取浮动模板配置设置
     *
     * @param baseTemplateId 基础数据模板id（TC创建的模板）
     * @return 单行配置DynamicObjectCollection
     */
    public static DynamicObjectCollection getTemplateFloatSetting(Long baseTemplateId) {
        // Returns every float-setting row of the base template; enable is only selected, not
        // filtered, so disabled settings are included.
        QFilter qFilter = new QFilter("basetemplateid", "=", baseTemplateId);
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_template_floatset", "id,basetemplateid,type,tableentity,direct,maxrow,startrowindex,endrowindex,createrfield,createdatefield,modifierfield,modifydatefield,enable", new QFilter[]{qFilter});
        return collection;
    }

    /**
     * 获取浮动模板配置设置
     *
     * @param primaryKey 主表id
     * @return 单行配置DynamicObject
     */
    public static DynamicObject getTemplateFloatSettingByPrimaryKey(Object primaryKey) {
        // Reads one float-setting row by its own id, as a query row rather than a loaded business
        // object.
        QFilter qFilter = new QFilter("id", "=", primaryKey);
        DynamicObject collection = QueryServiceHelper.queryOne("tpo_template_floatset", "id,basetemplateid,type,tableentity,direct,maxrow,startrowindex,endrowindex,createrfield,createdatefield,modifierfield,modifydatefield,enable", new QFilter[]{qFilter});
        return collection;
    }
}
