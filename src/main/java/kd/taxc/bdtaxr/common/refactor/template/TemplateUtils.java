/*
 * Static helpers that tie tax-report templates to their stored data. A template type names a main
 * table and a list of entities. Cell values are addressed by keys made of the entity, the ewblxh
 * row value and the field, joined with "#" when stored and "_" when shown; the map builders
 * enumerate rows from each entity's ewblxh combo items and skip BASE_FIELD_LAST. Query methods
 * turn stored rows into such key maps, format methods render decimals, integers, dates and rates
 * for display or storage, and delete methods clear a report's rows in each listed entity by sbbid.
 * Template lookup filters by type and validity dates, then prefers a template whose condition
 * matches the org's tax main record, falling back to unconditional and general templates.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.LocalMemoryCacheHelper;
import kd.taxc.bdtaxr.common.helper.QueryInHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.CellFormatModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/**
 * All methods are static; the only shared state is BASE_FIELD_LAST and the "tctb" local cache used
 * by queryEntityByTypeId.
 */
public class TemplateUtils {
    private static Log logger = LogFactory.getLog(TemplateUtils.class);

    // ewbl唯一
    public static final String EWBLXH = "ewblxh";

    // 报表保存的分隔符
    public static final String SPLIT_STRING_SAVE = "#";

    // 前端显示分隔符
    public static final String SPLIT_STRING_SHOW = "_";

    // 税率类字段显示时的扩大倍数
    public static final int TAXRATE_EXPANDED_TIMES = 100;

    /**
     * Written back by handleSpecialFieldValuePreSave as "0.00" when a rate cell is blank.
     */
    public static final BigDecimal DEFAULT_VALUE = new BigDecimal("0.00");

    /**
     * Threshold for rate values. Anything at or below 1.00 is treated as a fraction such as 0.13,
     * and anything above as a percentage such as 13, both for display and before saving.
     */
    public static final BigDecimal COMPARE_STANDARD_VALUE = new BigDecimal("1.00");

    // 字段名中需去除的特殊字符
    public static final Pattern FIELDNAME_Pattern = Pattern.compile("[\\[\\]()（）\"“”/]");

    /**
     * Used by getDecimalFormatByMetadataScale only when no field metadata is given; it keeps two
     * decimals and has no grouping, so 1234.5 becomes 1234.50.
     */
    public static final String DEFAULT_DECIMAL_FORMAT = "#####0.00";

    /**
     * Integer part without thousands grouping, used for values headed for storage; the field's
     * scale is appended as '.' plus that many zeros.
     */
    public static final String DECIMAL_INIT_FORMAT = "#####0";

    /**
     * Integer part with thousands grouping, used for display. With scale 2 it becomes ###,##0.00,
     * so 1234567.345 shows as 1,234,567.35 under HALF_UP.
     */
    public static final String MICROMETER_DECIMAL_INIT_FORMAT = "###,##0";

    public static final String SUM = "sum";

    public static final String SEQ = "seq";

    // 模板中需要过滤的字段名，此集合中的数据不显示在界面上
    private static final Set<String> BASE_FIELD_LAST = new HashSet<>();

    static {
        // Fields excluded from every generated cell map, so row keys never include the id, ewblxh,
        // ewblname or sbbid columns.
        BASE_FIELD_LAST.add("id");
        BASE_FIELD_LAST.add("ewblxh");
        BASE_FIELD_LAST.add("ewblname");
        BASE_FIELD_LAST.add("sbbid");
    }

    /**
     * Returns the set itself rather than a copy, so anything a caller adds or removes changes
     * which fields the map builders below skip.
     */
    public static Set<String> getBaseFieldLast() {
        return BASE_FIELD_LAST;
    }

    // 根据模板id，查找单据体实体标识
    public static Map<String, String> queryEntityByTypeId(String typeId) {
        // Results are cached per type id under "tpo_template_type" plus the id; the cached map
        // goes from entity id to entity name.
        LocalMemoryCache cache = LocalMemoryCacheHelper.getLocalCache("tctb");
        String key = "tpo_template_type" + typeId;
        Map<String, String> typeMap = (Map<String, String>) cache.get(key);
        // Only a cache miss queries the template type. An empty map is cached as well, so a type
        // with no entries is not queried again while the cache holds it.
        if (null == typeMap) {
            // LinkedHashMap keeps the order given by entryentity.seq, which getAllEntityByType and
            // the other callers iterate in.
            typeMap = new LinkedHashMap<>();
            String fields = "entryentity.entityid as entityid,entryentity.entityname as entityname ";
            QFilter filter = new QFilter("id", QCP.equals, typeId);
            DynamicObjectCollection entityList = QueryServiceHelper.query("tpo_template_type", fields, new QFilter[]{filter}, "entryentity.seq");
            if (entityList != null && !entityList.isEmpty()) {
                for (DynamicObject dobj : entityList) {
                    // Entries with an empty entityid are left out of the map.
                    if (StringUtil.isNotEmpty(dobj.getString("entityid"))) {
                        typeMap.put(dobj.getString("entityid"), dobj.getString("entityname"));
                    }
                }
            }
        }
        // The map is put back on every call, on hits as well as misses.
        cache.put(key, typeMap);
        return typeMap;
    }

    /**
     * 根据模板id，查找单据主实体
     */
    public static String getMainTableByTemplateId(Long templateId) {
        // Reads the template through the business-data cache and returns the maintable of its
        // linked type, or null when either the template or its type is missing.
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingleFromCache(templateId, "bdtaxr_template_main");
        if (templateObject != null) {
            DynamicObject dobj = (DynamicObject) templateObject.get("type");
            if (dobj != null) {
                return dobj.getString("maintable");
            }
        }
        return null;
    }

    // 导出excel查询报表数据，query查询所有字段，去除基础字段清单中的字段，返回格式
    public static Map<String, String> dataToMap(String entityId, String spitStr, QFilter[] filters) {
        Map<String, String> dataMap = new HashMap<>();

        // Metadata supplies the field list and field types used to format each value below.
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);

        // 查询实体下，所有字段
        String allFieldToQuery = MetadataUtil.getAllFieldToQuery(entityId);

        // Queries every field of the entity with the caller's filters; a null or empty result
        // returns an empty map.
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, allFieldToQuery, filters);
        if (collection == null || collection.isEmpty()) {
            return dataMap;
        }

        // 组装map
        for (DynamicObject dObject : collection) {
            // The row's ewblxh becomes the middle part of each key. For example, entity "e",
            // ewblxh "3", field "amt" and spitStr "#" give "e#3#amt".
            String ewbxh = dObject.getString("ewblxh");
            for (EntityField field : entityInfo.getFieldList()) {
                // Metadata fields that the query did not return are skipped, so only selected
                // properties reach the map.
                if (!dObject.containsProperty(field.getFieldId())) {
                    continue;
                }
                Object obj = dObject.get(field.getFieldId());
                // obj类型未知，转为string类型，方便后面取数
                // 主键hash值
                String key = entityId + spitStr + ewbxh + spitStr + field.getFieldId();
                // Null values leave no key, so callers must treat an absent key as empty.
                if (obj != null) {
                    // Storage formatting: decimals get the field scale without grouping, and dates
                    // become yyyy-MM-dd or yyyy-MM-dd HH:mm:ss.
                    dataMap.put(key, dataFormatPreSave(obj, field));
                }
            }
        }
        return dataMap;
    }

    /**
     * 导出excel查询报表数据，query查询所有字段，去除基础字段清单中的字段，返回格式，减少SQL字段
     */
    public static Map<String, String> dataToMapForExport(String entityId, String spitStr, QFilter[] filters) {
        Map<String, String> dataMap = new HashMap<>();

        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);

        // 查询实体下，所有字段
        String allFieldToQuery = MetadataUtil.getAllFieldToQuery(entityId);

        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, allFieldToQuery, filters);
        if (collection == null || collection.isEmpty()) {
            return dataMap;
        }
        // 组装map
        String[] split = allFieldToQuery.split(",");
        // 查询值存在于map中，以空间换时间
        Map<String, EntityField> map = entityInfo.getFieldList().stream().collect(Collectors.groupingBy(a -> a.getFieldId(), Collectors.reducing(new EntityField(), (m, n) -> n)));

        // Metadata is indexed by field id. Reducing with (m, n) -> n keeps the last field for a
        // duplicated id, and the empty EntityField identity is never returned because each group
        // holds at least one element.
        for (DynamicObject dObject : collection) {
            String ewbxh = dObject.getString("ewblxh");
            // Iterates the query's comma list instead of the metadata list, so each queried column
            // is read straight from the row.
            for (String field : split) {
                Object obj = dObject.get(field);
                // obj类型未知，转为string类型，方便后面取数
                // 主键hash值
                String key = entityId + spitStr + ewbxh + spitStr + field;
                if (obj != null) {
                    // Uses the display formatter, so decimals carry thousands grouping here. A
                    // queried column with no metadata gets null type info and falls back to
                    // toString.
                    dataMap.put(key, dataFormat(obj, map.get(field)));
                }
            }
        }
        return dataMap;
    }

    /**
     * 导出excel查询报表数据，query查询所有字段，去除基础字段清单中的字段，返回格式，减少SQL字段
     */
    public static Map<String, String> dataToMapForExportNew(String entityId, String spitStr, QFilter[] filters) {
        Map<String, String> dataMap = new HashMap<>();
        // 查询实体下，所有字段
        String allFieldToQuery = MetadataUtil.getAllFieldToQuery(entityId);

        // Unlike dataToMapForExport, no entity metadata is loaded for this variant.
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, allFieldToQuery, filters);
        if (collection == null || collection.isEmpty()) {
            return dataMap;
        }
        // 组装map
        String[] split = allFieldToQuery.split(",");
        for (DynamicObject dObject : collection) {
            String ewbxh = dObject.getString("ewblxh");
            for (String field : split) {
                Object obj = dObject.get(field);
                // obj类型未知，转为string类型，方便后面取数
                // 主键hash值
                String key = entityId + spitStr + ewbxh + spitStr + field;
                if (obj != null) {
                    // Values are stored with String.valueOf, so numbers and dates keep their raw
                    // text and are not scaled or grouped.
                    dataMap.put(key, String.valueOf(obj));
                }
            }
        }
        return dataMap;
    }

    // 导出excel查询报表数据，query查询所有字段，去除基础字段清单中的字段，返回格式
    public static List<Map<String, String>> dataToMapSpecial(String entityId, String spitStr, QFilter[] filters) {
        List<Map<String, String>> dataList = new ArrayList<>();

        // 仅查非单据体字段
        String allFields = "id,electronicfileno,leverno,address,taxername,nationtaxsn,"
                + "localtaxsn,creditcode,registertype,accountway,codeandname,nationtaxorg,localtaxorg,isabroad,"
                + "isvirtualnode,commitername,commiterphone,grouproll,superorgname,ispointcompany,ispubliccompany,stockno,org";

        // Only the fixed header fields listed above are queried, whatever other fields entityId
        // has.
        DynamicObjectCollection collection = QueryServiceHelper.query(entityId, allFields, filters);
        if (collection == null || collection.isEmpty()) {
            return dataList;
        }

        // 组装map
        int index = 1;
        // From here on, keys are built with "tcvvt_clique_mcinfo" instead of the queried entity
        // id.
        entityId = "tcvvt_clique_mcinfo";
        // Every row uses the row number 1 in its keys; rows stay apart only because each gets its
        // own map in the returned list.
        for (DynamicObject dObject : collection) {
            Map<String, String> dataMap = new HashMap<>();
            for (String fieldId : allFields.split(",")) {
                Object obj = dObject.get(fieldId);
                // obj类型未知，转为string类型，方便后面取数
                // 主键hash值
                String key = entityId + spitStr + index + spitStr + fieldId;
                if (obj != null) {
                    // Values are stored with toString, without metadata formatting.
                    dataMap.put(key, obj.toString());
                }
            }
            dataList.add(dataMap);
        }
        return dataList;
    }

    /**
     * Deletes one report. For each entity listed on the template type, the main table row is
     * deleted by its id and every other entity by sbbid equal to mainPk. The loaded type is used
     * directly, so templateTypeId must name an existing tpo_template_type, and mainPk must parse
     * as a long when the main table is listed.
     */
    public static void deleteData(String templateTypeId, String mainPk) {
        // 查询单据类型
        DynamicObject dispatchorder = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        DynamicObjectCollection entityList = dispatchorder.getDynamicObjectCollection("entryentity");
        String mainTable = dispatchorder.getString("maintable");
        if (entityList == null || entityList.isEmpty()) {
            return;
        }
        // Child rows are matched by sbbid as the string form of mainPk.
        QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, mainPk);
        for (DynamicObject dobj : entityList) {
            String entityId = dobj.getString("entityid");
            if (mainTable.equals(entityId)) {
                DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(mainPk))});
            } else {
                DeleteServiceHelper.delete(entityId, new QFilter[]{sbbIdFilter});
            }
        }
    }

    /**
     * Deletes every report of the type for an org whose skssqq and skssqz equal the given dates
     * exactly. fcscztdsys also requires tcrettype, and taxLimit is added only when it is not null.
     */
    public static void deleteReport(Boolean deleteMainTable, Long orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, endDate);
        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);
        if ("fcscztdsys".equals(templateTypeId)) {
            templateFilter.and(new QFilter("tcrettype", QCP.equals, "fcscztdsys"));
        }
        if (taxLimit != null) {
            templateFilter.and(new QFilter("taxlimit", QCP.equals, taxLimit));
        }
        // and() chains everything into one filter, so deleteReportByFilter receives a single
        // combined condition.
        deleteReportByFilter(deleteMainTable, templateTypeId, orgFilter.and(skssqqFilter).and(skssqzFilter).and(templateFilter));
    }

    /**
     * 按过滤条件删除报表
     *
     * @param deleteMainTable deleteMainTable
     * @param templateTypeId  templateTypeId
     * @param filter          filter
     */
    private static void deleteReportByFilter(Boolean deleteMainTable, String templateTypeId, QFilter filter) {
        // 查询单据类型
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        // Main ids are read first. All child deletes below use these ids, so deleting the main row
        // earlier in the entry loop does not stop its children from being found.
        String mainTable = typeObject.getString("maintable");
        DynamicObjectCollection collection = QueryServiceHelper.query(mainTable, "id", new QFilter[]{filter});
        if (collection == null || collection.isEmpty()) {
            return;
        }
        // Entities are handled in the order stored on the type; an empty list skips each main id
        // and deletes nothing.
        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject dObject : collection) {
            String mainId = dObject.getString("id");
            QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, mainId);
            // Two forms of the same id. Entities in DeclareConstant.LONG_SBBID_ENTITIES store
            // sbbid as a long and the others as a string, and the filter value must match that
            // type.
            QFilter sbbIdFilter1 = new QFilter("sbbid", QCP.equals, Long.parseLong(mainId));

            if (entityList == null || entityList.isEmpty()) {
                continue;
            }
            for (DynamicObject dobj : entityList) {
                String entityId = dobj.getString("entityid");
                if (mainTable.equals(entityId)) {
                    // deleteMainTable is unboxed here, so a null argument throws
                    // NullPointerException.
                    if (deleteMainTable) {
                        DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(mainId))});
                    } else {
                        try {
                            // When the main row is kept, its bqybtse is reset to 0 and saved
                            // through the save operation. Any exception, such as a missing row, is
                            // swallowed so the child deletes continue.
                            DynamicObject nsrxx = BusinessDataServiceHelper.loadSingleFromCache(mainId, mainTable);
                            nsrxx.set("bqybtse", 0);
                            OperationServiceHelper.executeOperate("save", mainTable, new DynamicObject[]{nsrxx}, OperateOption.create());
                        } catch (Exception e) {
                            // 主表不存在或保存失败时忽略
                        }
                    }
                } else if ("tcvat_prepay_declare_bill".equals(entityId) && !deleteMainTable) {
                    // For tcvat_prepay_declare_bill the row is kept and only bqybtse is zeroed; it
                    // is found by the string sbbid. This branch is not inside a try/catch, so a
                    // failure here ends the loop.
                    DynamicObject nsrxx = BusinessDataServiceHelper.loadSingleFromCache(entityId, "id,bqybtse", new QFilter[]{sbbIdFilter});
                    nsrxx.set("bqybtse", 0);
                    OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[]{nsrxx}, OperateOption.create());
                } else {
                    QFilter qFilter;
                    if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entityId)) {
                        qFilter = sbbIdFilter1;
                    } else {
                        qFilter = sbbIdFilter;
                    }
                    DeleteServiceHelper.delete(entityId, new QFilter[]{qFilter});
                }
            }
        }
    }


    /**
     * Variant keyed by serialno. It filters on org, exact period, type and serialno, deletes
     * through deleteReportByFilter, then removes the draft cell edits recorded under the same
     * serialno.
     */
    public static void deleteReport(Boolean deleteBill, String serialno, Long orgId, String templateTypeId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, endDate);
        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);
        templateFilter.and(new QFilter("serialno", QCP.equals, serialno));
        deleteReportByFilter(deleteBill, templateTypeId, orgFilter.and(skssqqFilter).and(skssqzFilter).and(templateFilter));

        // Runs after the report delete and also when no report matched, since it only filters
        // tcvat_draft_edit by draftnumber.
        deleteDraftCellEditRecord(serialno);
    }

    /**
     * 字段删除以编辑的草稿数据
     *
     * @param serialno 草稿编号
     */
    public static void deleteDraftCellEditRecord(String serialno) {
        // Deletes every tcvat_draft_edit row whose draftnumber equals serialno; no other table is
        // touched.
        QFilter qFilter = new QFilter("draftnumber", QCP.equals, serialno);
        DeleteServiceHelper.delete("tcvat_draft_edit", new QFilter[]{qFilter});
    }

    /**
     * Uses the same period and type filters as the Boolean overload, but always deletes the main
     * row and logs each child delete. The filters go to the query as separate array elements
     * instead of being chained with and().
     */
    public static void deleteReport(Long orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit) {
        // 查询单据类型
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");

        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, endDate);
        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);
        if ("fcscztdsys".equals(templateTypeId)) {
            templateFilter.and(new QFilter("tcrettype", QCP.equals, "fcscztdsys"));
        }
        if (taxLimit != null) {
            templateFilter.and(new QFilter("taxlimit", QCP.equals, taxLimit));
        }


        DynamicObjectCollection collection = QueryServiceHelper.query(mainTable, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, templateFilter});
        if (collection == null || collection.isEmpty()) {
            return;
        }

        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject dObject : collection) {
            String mainId = dObject.getString("id");
            QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, mainId);
            QFilter sbbIdFilter1 = new QFilter("sbbid", QCP.equals, Long.parseLong(mainId));

            if (entityList == null || entityList.isEmpty()) {
                continue;
            }
            logger.info("查询的entityList结果为:{}", SerializationUtils.toJsonString(entityList));
            for (DynamicObject dobj : entityList) {
                String entityId = dobj.getString("entityid");
                if (mainTable.equals(entityId)) {
                    logger.info("entityId等于mainTable的情况:{}", entityId);
                    DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(mainId))});
                } else {
                    QFilter qFilter;
                    if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entityId)) {
                        qFilter = sbbIdFilter1;
                    } else {
                        qFilter = sbbIdFilter;
                    }
                    // The returned count is logged with the entity and filter, showing which child
                    // tables lost rows.
                    int delete = DeleteServiceHelper.delete(entityId, new QFilter[]{qFilter});
                    logger.info("TemplateUtils中执行结果为：{},entityId={},qFilter={}", delete, entityId, SerializationUtils.toJsonString(qFilter));
                }
            }
        }
    }

    /**
     * Deletes the reports that an import is about to replace, using the values held by the
     * ImportDataVo; the org id must parse as a long.
     */
    public static void deleteReport(ImportDataVo vo) {
        Long orgId = Long.parseLong(vo.getOrgId());
        String templateTypeId = vo.getTemplateTypeId();
        Date startDate = vo.getStartDate();
        Date endDate = vo.getEndDate();
        String taxLimit = vo.getTaxLimit();
        String taxauthority = vo.getTaxauthority();
        String businessno = vo.getBusinessno();
        // 查询单据类型
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");

        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        // Unlike the other overloads, the period is a range: skssqq on or after the start of
        // startDate's day, and skssqz on or before the end of endDate's day.
        QFilter skssqqFilter = new QFilter("skssqq", QCP.large_equals, DateUtils.getDayFirst(startDate));
        QFilter skssqzFilter = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(endDate));

        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);
        if ("fcscztdsys".equals(templateTypeId)) {
            templateFilter.and(new QFilter("tcrettype", QCP.equals, "fcscztdsys"));
        }
        // Types listed under "tcwat" in TemplateTypeConstant also filter by taxauthority and
        // businessno. taxauthority is parsed as a long, so it must be numeric there and for ccxws.
        if (isSzys(templateTypeId)) {
            templateFilter.and(new QFilter("taxauthority", QCP.equals, Long.parseLong(taxauthority)));
            templateFilter.and(new QFilter("businessno", QCP.equals, businessno));
        }
        if ("ccxws".equals(templateTypeId)) {
            templateFilter.and(new QFilter("taxauthority", QCP.equals, Long.parseLong(taxauthority)));
        }
        if ("drawback".equals(templateTypeId)) {
            // drawback reports are matched by the batchno stored under the key
            // tcetr_declare_main#1#batchno in the import result map.
            Map<String, String> resultMap = vo.getResultMap();
            String batchNo = resultMap.get("tcetr_declare_main#1#batchno");
            templateFilter.and(new QFilter("batchno", QCP.equals, batchNo));
        }
        if (taxLimit != null) {
            templateFilter.and(new QFilter("taxlimit", QCP.equals, taxLimit));
        }

        DynamicObjectCollection collection;
        if ("latqs".equals(templateTypeId)) {
            // latqs matches by the tax source number taken from tcret_tdzzs_base_tax#1#pronumber
            // and drops the period filters, so every report of that project for the org is
            // replaced.
            templateFilter.and(new QFilter("taxsourceid.number", QCP.equals, vo.getResultMap().get("tcret_tdzzs_base_tax#1#pronumber")));
            collection = QueryServiceHelper.query(mainTable, "id", new QFilter[]{orgFilter, templateFilter});
        } else {
            collection = QueryServiceHelper.query(mainTable, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, templateFilter});
        }
        if (collection == null || collection.isEmpty()) {
            return;
        }
        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject dObject : collection) {
            String mainId = dObject.getString("id");
            QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, mainId);

            if (entityList == null || entityList.isEmpty()) {
                continue;
            }
            for (DynamicObject dobj : entityList) {
                String entityId = dobj.getString("entityid");
                if (mainTable.equals(entityId)) {
                    DeleteServiceHelper.delete(mainTable, new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(mainId))});
                } else if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entityId)) {
                    // Entities with a long sbbid get a Long filter; the rest use the string filter
                    // built above.
                    DeleteServiceHelper.delete(entityId, new QFilter[]{new QFilter("sbbid", QCP.equals, Long.parseLong(mainId))});
                } else {
                    DeleteServiceHelper.delete(entityId, new QFilter[]{sbbIdFilter});
                }
            }
            // After the entity rows, the linked source entity and the bdtaxr_pay_record rows with
            // the same sbbid are removed, once for each main id.
            SourceOperateHelper.deleteSourceEntity(templateTypeId, Long.parseLong(mainId));
            DeleteServiceHelper.delete("bdtaxr_pay_record", new QFilter[]{new QFilter("sbbid", QCP.equals, String.valueOf(mainId))});
        }
    }

    /**
     * True when typeId is in the array stored under "tcwat" in the template type map; the cast
     * requires that value to be an Object array.
     */
    private static boolean isSzys(String typeId) {
        return Arrays.asList((Object[]) TemplateTypeConstant.getTypeMap().get("tcwat")).contains(typeId);
    }

    // 获得所有显示在前端的字段
    public static Map<String, String> getAllFieldToShow(Map<String, String> listTab) {
        Map<String, String> map = new HashMap<>();
        // A null listTab yields an empty map. Only the keys, which are entity ids, are used; for
        // example "e#1#amt" maps to "e_1_amt".
        if (null != listTab) {
            Iterator<String> iterator = listTab.keySet().iterator();
            while (iterator.hasNext()) {
                map.putAll(getFieldMap(iterator.next(), SPLIT_STRING_SAVE, SPLIT_STRING_SHOW));
            }
        }
        return map;
    }

    // 获得所有数据的前端显示map<数据库字段,值>
    public static Map<String, String> getAllDataToShow(Map<String, String> dataMap, Map<String, EntityField> typeMap) {
        Map<String, String> map = new HashMap<>();
        if (null != dataMap) {
            dataMap.entrySet().stream().forEach(v -> {
                // SPLIT_STRING_SAVE 仅会存在于单据实体字段
                if (v.getKey().contains(SPLIT_STRING_SAVE)) {
                    // replaceAll takes a regex, but "#" has no special meaning there, so every
                    // separator becomes "_".
                    String key = v.getKey().replaceAll(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                    // Type info is looked up by the row-1 show key. For example, "e#3#amt" uses
                    // typeMap's "e_1_amt", so each row of a field is formatted like row 1, and
                    // typeMap must hold keys in "_" form.
                    String ketTemp = v.getKey().split(SPLIT_STRING_SAVE)[0] + "_1_" + v.getKey().split(SPLIT_STRING_SAVE)[2];
                    // 放入改制
                    map.put(key, dataFormat(v.getValue(), typeMap.get(ketTemp)));
                } else {
                    // hash值放入
                    map.put(v.getKey(), v.getValue());
                }
            });
        }
        return map;
    }

    // 返回所有改制与原来的映射map
    public static Map<String, String> getAllMapping(Map<String, String> dataMap) {
        // Reverse lookup for saving. Show key "e_3_amt" maps to stored key "e#3#amt", and keys
        // without "#" are left out.
        Map<String, String> map = new HashMap<>();
        if (null != dataMap) {
            dataMap.entrySet().stream().forEach(v -> {
                // SPLIT_STRING_SAVE 仅会存在于单据实体字段
                if (v.getKey().contains(SPLIT_STRING_SAVE)) {
                    String key = v.getKey().replaceAll(SPLIT_STRING_SAVE, SPLIT_STRING_SHOW);
                    // 放入改制
                    map.put(key, v.getKey());
                }
            });
        }
        return map;
    }

    // 获得前端字段与保存字段的映射
    public static Map<String, String> getAllFieldToSave(Map<String, String> listTab) {
        Map<String, String> map = new HashMap<>();
        // Inverse of getAllFieldToShow: keys use "_" and values use "#". Unlike that method,
        // listTab must not be null here.
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getFieldMap(iterator.next(), SPLIT_STRING_SHOW, SPLIT_STRING_SAVE));
        }
        return map;
    }

    // 获得所有字段 map<hash,entityField>
    public static Map<String, EntityField> getAllEntityByType(String type, String keySplit) {
        Map<String, EntityField> map = new HashMap<>(16);
        // Entity ids come from the cached template type. valSplit is null, so each EntityField
        // keeps its plain field id while the keys use keySplit.
        Map<String, String> entityMap = TemplateUtils.queryEntityByTypeId(type);
        for (Map.Entry<String, String> entity : entityMap.entrySet()) {
            map.putAll(getEntityFieldMap(entity.getKey(), keySplit, null));
        }
        return map;
    }

    // hash映射转换
    public static Map<String, EntityField> getAllEntity(Map<String, String> entityMap) {
        Map<String, EntityField> map = new HashMap<>(16);
        for (Map.Entry<String, String> entity : entityMap.entrySet()) {
            // Keys are in the stored "#" form, and field ids stay plain.
            map.putAll(getEntityFieldMap(entity.getKey(), SPLIT_STRING_SAVE, null));
        }
        return map;
    }

    // hash映射转换
    public static Map<String, EntityField> getAllEntityShow(Map<String, String> listTab) {
        Map<String, EntityField> map = new HashMap<>(16);
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            // Keys are in the "#" form, but each EntityField's id is rewritten to its "_" show
            // key.
            map.putAll(getEntityFieldMap(iterator.next(), SPLIT_STRING_SAVE, SPLIT_STRING_SHOW));
        }
        return map;
    }

    // 获得所有字段类型映射map
    public static Map<String, EntityField> getAllFieldTypeToShow(Map<String, String> listTab) {
        Map<String, EntityField> map = new HashMap<>();
        for (Map.Entry<String, String> entry : listTab.entrySet()) {
            // 实体信息
            EntityInfo entityInfo = MetadataUtil.getEntityById(entry.getKey());
            // ewblxh
            List<ValueMapItem> ewblxhItems = null;
            // The ewblxh combo items list the entity's rows; an entity without an ewblxh field
            // adds nothing.
            for (EntityField entityField : entityInfo.getFieldList()) {
                if (EWBLXH.equals(entityField.getFieldId())) {
                    ewblxhItems = entityField.getComboItems();
                    break;
                }
            }
            // 组装字段类型对应的map
            if (ewblxhItems != null) {
                for (ValueMapItem item : ewblxhItems) {
                    for (EntityField entityField : entityInfo.getFieldList()) {
                        if (!BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                            // The show key and the save key point at the same EntityField, so
                            // either form can be looked up; for example, "e_2_amt" and "e#2#amt".
                            String key = entityInfo.getEntityId() + SPLIT_STRING_SHOW + item.getValue() + SPLIT_STRING_SHOW + entityField.getFieldId();
                            String key1 = entityInfo.getEntityId() + SPLIT_STRING_SAVE + item.getValue() + SPLIT_STRING_SAVE + entityField.getFieldId();
                            // 所有类型
                            map.put(key, entityField);
                            map.put(key1, entityField);
                        }
                    }
                }
            }
        }
        return map;
    }

    // 数据格式化
    public static String dataFormat(Object dataObj, EntityField fieldType) {
        // Display formatting chosen by field type. With no type info, or a type not matched below,
        // the value's toString is returned.
        if (dataObj == null) {
            return null;
        }
        if (fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    // An empty string is read as zero, so a blank decimal cell shows 0 at the
                    // field's scale.
                    if (dataObj == null || StringUtil.isEmpty(dataObj.toString())) {
                        dataObj = BigDecimal.ZERO.toString();
                    }
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    // The pattern is ###,##0 plus one zero per scale digit; with scale 2,
                    // 1234567.345 becomes 1,234,567.35.
                    DecimalFormat decimalFormat = new DecimalFormat(getDecimalFormatByMetadataScale(fieldType, MICROMETER_DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    // Text that is not numeric is shown as it came.
                    return dataObj.toString();
                }
            } else if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                // 日期时间格式化为 yyyy-MM-dd HH:mm:ss
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd HH:mm:ss");
            } else if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                // 日期时间格式化为 yyyy-MM-dd
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd");
            } else if (dataObj instanceof String && "Date".equals(fieldType.getFieldType())) {
                // For this field, a value longer than six characters is parsed and re-rendered
                // with DateUtils.YYYYMM; shorter values are returned unchanged.
                if ("tcetr_declare_main#month".equals(fieldType.getFieldName())) {
                    // 为了兼容以前数据为2022-01的数据
                    String dateStr = (String) dataObj;
                    return dateStr.length() > 6 ? DateUtils.format(DateUtils.stringToDate((String) dataObj), DateUtils.YYYYMM) : dateStr;
                }
                // 日期时间格式化为 yyyy-MM-dd
                if (dataObj.toString().length() > 0) {
                    //上传单据非法日期格式无法赋值（13-15-01）对非法日期转换为工具包默认格式
                    return DateUtils.format(DateUtils.stringToDateInAnyFormat((String) dataObj), "yyyy-MM-dd");
                }
            } else if ("Integer".equals(fieldType.getFieldType())) {
                // Integer fields use the grouped pattern and keep any decimals present in the
                // text; see formatInteger.
                return formatInteger(dataObj, MICROMETER_DECIMAL_INIT_FORMAT);
            } else if (dataObj instanceof String && "Date".equalsIgnoreCase(fieldType.getFieldType())) {
                //日期格式化
                String value = (String) dataObj;
                // Reached only for date types that differ from "Date" in case, since the exact
                // "Date" string case is handled above. A blank value returns unchanged.
                if (StringUtil.isBlank(value)) {
                    return value;
                }
                String formatter = "yyyy-MM-dd";
                // The field's own SimpleDateFormat pattern wins over yyyy-MM-dd when it is set;
                // the cast requires getFormat to return a SimpleDateFormat.
                if (fieldType.getFormat() != null
                        && StringUtil.isNotBlank((((SimpleDateFormat) fieldType.getFormat()).toPattern()))) {
                    formatter = ((SimpleDateFormat) fieldType.getFormat()).toPattern();
                }
                try {
                    // Parses and formats with the same pattern to normalize the text. On failure
                    // the error is logged and the original text is returned.
                    value = DateUtils.format(DateUtils.stringToDate(value, formatter), formatter);
                } catch (Exception e) {
                    logger.error("时间格式化错误：" + e);
                }
                return value;
            }
        }
        // Fallback for unmatched types, and for an empty string in an exact "Date" field, which
        // comes back as "".
        return dataObj.toString();
    }

    //数据存库格式化
    public static String dataFormatPreSave(Object dataObj, EntityField fieldType) {
        // Storage formatting. It differs from dataFormat in four ways: no thousands grouping, type
        // names compared ignoring case, Amount treated like Decimal, and strings in date fields
        // not reparsed.
        if (dataObj == null) {
            return null;
        }
        if (fieldType != null) {
            if ("Decimal".equalsIgnoreCase(fieldType.getFieldType()) || "Amount".equals(fieldType.getFieldType())) {
                try {
                    // Non-numeric text makes the constructor throw, and the text is then stored
                    // unchanged.
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    // Scale 2 gives #####0.00, so 123254352342.345 becomes 123254352342.35.
                    DecimalFormat decimalFormat = new DecimalFormat(getDecimalFormatByMetadataScale(fieldType, DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            } else if (dataObj instanceof Date && "DateTime".equalsIgnoreCase(fieldType.getFieldType())) {
                // 日期时间格式化为 yyyy-MM-dd HH:mm:ss
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd HH:mm:ss");
            } else if (dataObj instanceof Date && "Date".equalsIgnoreCase(fieldType.getFieldType())) {
                // 日期时间格式化为 yyyy-MM-dd
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd");
            } else if ("Integer".equalsIgnoreCase(fieldType.getFieldType())) {
                // Integer text keeps its own decimal places, without grouping.
                return formatInteger(dataObj, DECIMAL_INIT_FORMAT);
            }
        }
        return dataObj.toString();
    }

    /**
     * Demonstration entry point. It prints a scale-2 Decimal through dataFormatPreSave and
     * dataFormat, then compares BigDecimal.setScale and DecimalFormat rounding on sample numbers.
     */
    public static void main(String[] args) {
        EntityField entityField = new EntityField();
        entityField.setScale(2);
        entityField.setFieldType("Decimal");
        String value = "123254352342.345";
        String str = TemplateUtils.dataFormatPreSave(value,
                entityField);
        System.out.println(str);
        System.out.println(TemplateUtils.dataFormat(value, entityField));


        BigDecimal bignum1 = new BigDecimal(value);
        // BigDecimal.ROUND_HALF_UP
        String str2 = String.valueOf(bignum1.setScale(2, 4));
        System.out.println(str2);


        System.out.println(new DecimalFormat("0.00").format(new BigDecimal(value)));
        double pi = 12.345;
        String ss = "12.345";
        BigDecimal bdss = new BigDecimal(ss);
        // 格式化 pi 到小数点后 2 位
        DecimalFormat df = new DecimalFormat("#####0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        // The double 12.345 has no exact binary form, so HALF_UP on it can print differently from
        // the BigDecimal 12.345 on the next line.
        System.out.println(df.format(pi));
        System.out.println(df.format(bdss));
    }

    // 扩大倍数显示指定精度的税率
    public static String dataFormat(Object dataObj, EntityField fieldType, int expandedTimes) {
        // Display variant for rate fields. A Decimal at or below 1.00 is multiplied by
        // expandedTimes before formatting, and larger values are shown as they are; with 100 and
        // scale 2, both 0.13 and 13 show as 13.00.
        if (dataObj == null) {
            return null;
        }
        if (fieldType != null) {
            if ("Decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    // Exactly 1.00 is multiplied as well, so a stored 1 shows as 100.
                    if (bd.compareTo(COMPARE_STANDARD_VALUE) <= 0) {
                        bd = bd.multiply(new BigDecimal(expandedTimes));
                    }
                    // This pattern has no grouping, and there is no empty-string handling; bad
                    // text falls back to toString.
                    DecimalFormat decimalFormat = new DecimalFormat(getDecimalFormatByMetadataScale(fieldType, DECIMAL_INIT_FORMAT, DEFAULT_DECIMAL_FORMAT));
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                } catch (Exception e) {
                    return dataObj.toString();
                }
            } else if (dataObj instanceof Date && "DateTime".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd HH:mm:ss");
            } else if (dataObj instanceof Date && "Date".equals(fieldType.getFieldType())) {
                return DateUtils.format((Date) dataObj, "yyyy-MM-dd");
            } else if ("Integer".equals(fieldType.getFieldType())) {
                return formatInteger(dataObj, DECIMAL_INIT_FORMAT);
            }
        }
        return dataObj.toString();
    }

    /**
     * 针对是Integer类型的字段，对值的处理
     * 如果有小数部分，则保持小数位数不变
     * 如果不是数字类型（无法转成BigDecimal），则原样返回
     *
     * @param dataObj  map的value，即待处理的Integer值
     * @param initFormat 初始化格式
     * @return 格式处理后的值
     */
    private static String formatInteger(Object dataObj, String initFormat) {
        try {
            String val = dataObj.toString();
            BigDecimal bd = new BigDecimal(val);
            StringBuilder format = new StringBuilder(initFormat);
            // 需要添加小数展示的情况
            if (val.contains(".")) {
                // The number of digits after the last '.' sets the scale. "12.50" builds #####0.00
                // and prints 12.50, while "1234" with the grouped pattern prints 1,234.
                String decimalPlace = val.substring(val.lastIndexOf('.') + 1);
                int scale = decimalPlace.length();
                for (int i = 0; i < scale; i++) {
                    if (i == 0) {
                        format.append('.');
                    }
                    format.append('0');
                }
            }

            DecimalFormat decimalFormat = new DecimalFormat(format.toString());
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            return decimalFormat.format(bd);
        } catch (Exception e) {
            return dataObj.toString();
        }
    }

    /**
     * Builds a DecimalFormat pattern from initFormat plus '.' and one '0' per scale digit. Scale 0
     * leaves initFormat unchanged, and a null field gives defaultDecimalFormat.
     */
    public static String getDecimalFormatByMetadataScale(EntityField fieldType, String initFormat, String defaultDecimalFormat) {
        if (null != fieldType) {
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

    /**
     * Same rule for cell format models; for example, scale 3 on #####0 gives #####0.000.
     */
    public static String getDecimalFormatByMetadataScale(CellFormatModel fieldType, String initFormat, String defaultDecimalFormat) {
        if (null != fieldType) {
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

    // 获得字段列表
    private static Map<String, String> getFieldMap(String entityId, String keySplit, String valSplit) {
        Map<String, String> map = new HashMap<>();
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);

        // Rows come from the ewblxh combo items; without an ewblxh field the map stays empty.
        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            // map<hash,hash>，key是保存到数据库的hash值,value是前台展示的hash值
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    // 跳过基础字段
                    if (BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        continue;
                    }
                    // map 中key为数据库hash值，value为前端显示hash
                    String key = entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId();
                    String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                    // Key and value differ only in separator; for example, "e#2#amt" maps to
                    // "e_2_amt" when keySplit is "#" and valSplit is "_". Every row value is
                    // crossed with every non-base field.
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * 获取指定实体id的全部单据体字段
     *
     * @param entityId 实体id
     * @return 字段集合
     */
    public static List<String> getEntityFieldList(String entityId) {
        // 实体信息
        String allFieldStringNoCollection = MetadataUtil.getAllFieldStringNoCollection(entityId);
        // Splits the comma list from MetadataUtil as is, so an empty string yields one empty
        // element.
        List<String> collect = Arrays.stream(allFieldStringNoCollection.split(",")).collect(Collectors.toList());
        return collect;
    }


    // 获得字段列表
    public static Map<String, EntityField> getEntityFieldMap(String entityId, String keySplit, String valSplit) {
        Map<String, EntityField> map = new HashMap<>();
        // 实体信息
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);

        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            // map<hash,hash>，key是保存到数据库的hash值,value是hash值字段信息
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    // 跳过基础字段
                    if (BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        continue;
                    }
                    // map 中key为数据库hash值，value为前端显示hash
                    String key = entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId();
                    // When valSplit is null this string contains "null" in place of the
                    // separators, but it is only used when valSplit is set.
                    String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                    // A fresh EntityField is made for each row and field, so each copy can carry
                    // its own ewblxh and row name without changing the metadata object.
                    EntityField field = new EntityField();
                    field.setEntityId(entityField.getEntityId());
                    field.setEntityName(entityField.getEntityName());
                    // A null valSplit keeps the plain field id; otherwise the id becomes the
                    // valSplit key.
                    if (valSplit == null) {
                        field.setFieldId(entityField.getFieldId());
                    } else {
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
                    // The row name is the combo item's locale text and stays unset when the item
                    // has no name.
                    if (item.getName() != null) {
                        field.setEwblName(item.getName().getLocaleValue());
                    }

                    map.put(key, field);
                }
            }
        }
        return map;
    }

    // 获得所有字段列表，用于整表校验,loop 前端校验外层循环
    public static Map<String, EntityField> getEntityFieldMapForAllImportCheck(String entityId, String keySplit, String valSplit) {
        Map<String, EntityField> map = new HashMap<>();
        // 实体信息
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);

        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            // map<hash,hash>，key是保存到数据库的hash值,value是hash值字段信息
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    // 跳过基础字段
                    if (BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        continue;
                    }
                    // map 中key为数据库hash值，value为前端显示hash
                    // 兼容matrix 格式 ${tccit_qysds_a100000_10001_jyh1}匹配
                    String reportId = entityInfo.getEntityId() + keySplit + item.getValue() + keySplit + entityField.getFieldId();
                    // Keys are wrapped as ${...} so they match placeholders in check formulas,
                    // while the bare key is kept on the field as reportId.
                    String key = "${" + reportId + "}";
                    String value = entityInfo.getEntityId() + valSplit + item.getValue() + valSplit + entityField.getFieldId();
                    EntityField field = new EntityField();
                    field.setEntityId(entityField.getEntityId());
                    field.setEntityName(entityField.getEntityName());
                    if (valSplit == null) {
                        field.setFieldId(entityField.getFieldId());
                    } else {
                        field.setFieldId(value);
                    }
                    field.setFieldType(entityField.getFieldType());
                    field.setFieldName(entityField.getFieldName());
                    // Unlike getEntityFieldMap, mustInput is copied here for the import check.
                    field.setMustInput(entityField.isMustInput());
                    field.setMaxLength(entityField.getMaxLength());
                    field.setPrecision(entityField.getPrecision());
                    field.setScale(entityField.getScale());
                    field.setComboItems(entityField.getComboItems());
                    field.setBaseEntityId(entityField.getBaseEntityId());
                    field.setDisplayProp(entityField.getDisplayProp());
                    field.setEwblxh(item.getValue());
                    field.setFormat(entityField.getFormat());
                    field.setReportId(reportId);
                    if (item.getName() != null) {
                        field.setEwblName(item.getName().getLocaleValue());
                    }

                    map.put(key, field);
                }
            }
        }
        return map;
    }

    // 回滚主表的申报流水号
    public static void updateApllyDeclareserialno(String declareserialno) {
        // Finds the tcvat_prepay_application row holding this declarenumber and clears it. Only
        // that property is loaded and saved, and nothing happens when no row matches.
        QFilter declareserialnoFilter = new QFilter("declarenumber", QCP.equals, declareserialno);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tcvat_prepay_application", "declarenumber", new QFilter[]{declareserialnoFilter});
        if (null != dynamicObject) {
            dynamicObject.set("declarenumber", null);
            SaveServiceHelper.update(dynamicObject);
        }
    }

    // 获得所有字段列表
    public static Map<String, String> getAllEntityFieldMap(Map<String, String> listTab) {
        Map<String, String> map = new HashMap<>();
        // Merges per-entity label maps; the entity id leads each key, so different entities cannot
        // overwrite each other.
        Iterator<String> iterator = listTab.keySet().iterator();
        while (iterator.hasNext()) {
            map.putAll(getEntityFieldMap(iterator.next()));
        }
        return map;
    }

    // 获得字段列表
    public static Map<String, String> getEntityFieldMap(String entityId) {
        Map<String, String> map = new HashMap<>();
        // 实体信息
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);

        List<ValueMapItem> ewblxhItems = null;
        for (EntityField entityField : entityInfo.getFieldList()) {
            if (EWBLXH.equals(entityField.getFieldId())) {
                ewblxhItems = entityField.getComboItems();
                break;
            }
        }

        if (ewblxhItems != null) {
            // map<hash,name>
            for (ValueMapItem item : ewblxhItems) {
                for (EntityField entityField : entityInfo.getFieldList()) {
                    // 跳过基础字段
                    if (BASE_FIELD_LAST.contains(entityField.getFieldId())) {
                        continue;
                    }
                    // Maps the stored key to a readable label: entity name, row name and field
                    // name joined with "#", with the characters of FIELDNAME_Pattern stripped.
                    String key = entityInfo.getEntityId() + SPLIT_STRING_SAVE + item.getValue() + SPLIT_STRING_SAVE + entityField.getFieldId();
                    // Each combo item needs a name here, since its locale value is read directly.
                    String value = entityInfo.getEntityName() + SPLIT_STRING_SAVE + getFieldName(item.getName().getLocaleValue()) + SPLIT_STRING_SAVE + getFieldName(entityField.getFieldName());
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Strips every match of FIELDNAME_Pattern, then trims: ASCII and full-width parentheses,
     * square brackets, straight and curly double quotes, and '/'. For example, "a(b)/c" becomes
     * "abc"; null comes back as null.
     */
    public static String getFieldName(String fieldName) {
        if (fieldName == null) {
            return fieldName;
        }
        Matcher matcher = FIELDNAME_Pattern.matcher(fieldName);

        return matcher.replaceAll("").trim();
    }

    /**
     * 部分表使用特殊字段存储百分比值
     *
     * @param type    表示类型标识
     * @param dataMap 表格数据map
     */
    public static void handleTaxRateOnFormShowByTypeAndField(String type, Map<String, String> dataMap) {
        // Field info is keyed in the "_" show form, matching the display keys in dataMap.
        Map<String, EntityField> allEntityByType = getAllEntityByType(type, TemplateUtils.SPLIT_STRING_SHOW);
        // Only the template types in checkTemplateType are changed; for all others dataMap is left
        // untouched.
        if (checkTemplateType(type)) {
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (checkRateColumnByCellKey(key)) {
                    // put only replaces the value of a key already present, which leaves the map's
                    // structure unchanged, so the entry iteration stays valid.
                    dataMap.put(key, TemplateUtils.dataFormat(value, allEntityByType.get(key), TAXRATE_EXPANDED_TIMES));
                }
            }
        }
    }

    /**
     * 报表字段入库前特殊处理，兼容格式；
     *
     * @param templateType 报表类型
     * @param newMap       待处理字段集合
     */
    public static void handleSpecialFieldValuePreSave(String templateType, Map<String, String> newMap) {
        // The nsrxx row-1 ewblxh cell marks a save of that header, which then gets the current
        // time and user id as modify time and modifier.
        if (newMap.containsKey(BDTAXR_DECLARE_MAIN_EWBLXH)) {
            newMap.put(BDTAXR_DECLARE_MAIN_MODIFYTIME, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            newMap.put(BDTAXR_DECLARE_MAIN_MODIFIER, RequestContext.get().getUserId());
        }

        if (StringUtils.equals("fjsf", templateType)) {
            // For fjsf the header's bqybtse copies the fjsf cell value; a missing cell puts null.
            newMap.put(BDTAXR_DECLARE_MAIN_BQYBTSE, newMap.get(TCVAT_SB_FJSF_BQYBSE));
        }
        if (TemplateUtils.checkTemplateType(templateType)) {
            // Field scales are keyed in the "#" save form, matching newMap's keys.
            Map<String, EntityField> allEntityByType = getAllEntityByType(templateType, SPLIT_STRING_SAVE);
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Rate cells: a blank value becomes 0.00, and values up to 1.00 are stored
                // unchanged. Larger values are taken as percentages and divided by 100 at the
                // field's scale, or 4 when the field is unknown, so "13" becomes 0.13. Non-numeric
                // text makes new BigDecimal throw.
                if (TemplateUtils.checkRateColumnByCellKey(key)) {
                    // 大于1的税率按百分比值处理，缩小100倍后保存
                    newMap.put(key, StringUtils.isNotBlank(value) ? (new BigDecimal(value).compareTo(TemplateUtils.COMPARE_STANDARD_VALUE) <= 0 ? value : BigDecimalUtil.divideObject(value, TAXRATE_EXPANDED_TIMES, null == allEntityByType.get(key) ? 4 : allEntityByType.get(key).getScale()).toString()) : TemplateUtils.DEFAULT_VALUE.toString());
                }
            }
        }
    }

    /**
     * Cell keys in stored entity#row#field form, for the header and fjsf values read and written
     * in handleSpecialFieldValuePreSave.
     */
    private static final String BDTAXR_DECLARE_MAIN_EWBLXH = "tcvat_nsrxx#1#ewblxh";
    private static final String BDTAXR_DECLARE_MAIN_MODIFYTIME = "tcvat_nsrxx#1#modifytime";
    private static final String BDTAXR_DECLARE_MAIN_MODIFIER = "tcvat_nsrxx#1#modifier";
    private static final String BDTAXR_DECLARE_MAIN_BQYBTSE = "tcvat_nsrxx#1#bqybtse";
    private static final String TCVAT_SB_FJSF_BQYBSE = "tcvat_sb_fjsf#9#bqybse";

    /**
     * 判断是否为含税率字段需特殊处理的模板类型
     *
     * @param type 单据类型
     * @return 结果
     */
    private static boolean checkTemplateType(String type) {
        // Exact match against four template types.
        return StringUtils.equals("qysdsnb", type)
                || StringUtils.equals("qysdsjb", type)
                || StringUtils.equals("yhs", type)
                || StringUtils.equals("fcscztdsys", type);
    }

    /**
     * 根据单元格key判断是否为税率类字段
     *
     * @param key 单元格key
     * @return 结果
     */
    private static boolean checkRateColumnByCellKey(String key) {
        // && binds tighter than ||, so each line is one entity-and-field pair. Plain substring
        // tests match keys in either separator form, and row 3 of a105050 is spelled out for both.
        // A field token such as "sl" matches any key containing those letters, for example
        // "tccit_qysds_zb#1#sl".
        return key.contains("tccit_qysds_a105050_3_") || key.contains("tccit_qysds_a105050#3#") || key.contains("tccit_qysds_a100000") && key.contains("sl1")
                || key.contains("tccit_qysds_a105060") && key.contains("ssgdkce")
                || key.contains("tccit_qysds_zb") && key.contains("sl")
                || key.contains("tcsd_zb") && key.contains("applicablerate") ||
                (key.contains("tcret_housetax_price") || key.contains("tcret_housetax_hire")) && key.contains("taxrate")
                || key.contains("tcret_housetax_price") && key.contains("taxationratio") ||
                (key.contains("tcret_housetax_p_info") || key.contains("tcret_housetax_h_info")) && key.contains("taxrate") ||
                key.contains("tcret_housetax_p_info") && key.contains("taxationratio");
    }

    /**
     * 将字符串中的数字的整数部分分割成3个一组，用“,”相隔，小数按原文本位数保留（最多2位）
     *
     * @param text 入参字符
     * @return 返回结果
     */
    public static String formatMicrometer(String text) {
        DecimalFormat df = null;
        // indexOf > 0 needs at least one character before the point; a leading point such as ".5"
        // uses the integer pattern.
        if (text.indexOf('.') > 0) {
            //截取小数点后几位
            if (text.length() - text.indexOf('.') - 1 == 0) {
                // A trailing point with no digits keeps the point, so "12." gives "12."; one digit
                // keeps one decimal, and two or more are rounded to two, so "1234567.891" gives
                // "1,234,567.89".
                df = new DecimalFormat("###,##0.");
            } else if (text.length() - text.indexOf('.') - 1 == 1) {
                df = new DecimalFormat("###,##0.0");
            } else {
                df = new DecimalFormat("###,##0.00");
            }
        } else {
            df = new DecimalFormat("###,##0");
        }
        double number = 0.0;
        try {
            // The text is parsed as a double, so very long numbers lose precision, and unparsable
            // text prints as 0 in the chosen pattern.
            number = Double.parseDouble(text);
        } catch (Exception e) {
            number = 0.0;
        }
        return df.format(number);
    }

    /**
     * 查询动态表单
     *
     * @param baseTemplateId base_template_id
     * @param orgId          org
     * @param startDate      skssqq
     * @param endDate        skssqz
     * @return 结果
     */
    public static DynamicObject getDynamicTemplateObject(Long baseTemplateId, String orgId, String startDate, String endDate) {
        // orgId must be numeric. skssqq must equal the parsed start date, while skssqz may be any
        // date up to the last day of endDate's month.
        QFilter qFilter1 = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter qFilter2 = new QFilter("skssqq", QCP.equals, DateUtils.addMonth(DateUtils.stringToDate(startDate), 0));
        QFilter qFilter3 = new QFilter("skssqz", QCP.less_equals, DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endDate), 0)));
        QFilter qFilter4 = new QFilter("basetemplateid", QCP.equals, baseTemplateId);
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_template_float", "id,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        if (collection != null && !collection.isEmpty()) {
            // Only the first matching row is returned, and the query sets no order.
            return collection.get(0);
        }
        return null;
    }

    /**
     * 根据基础模板查询动态模板配置
     *
     * @param baseTemplateId base_template_id
     * @return 结果
     */
    public static DynamicObjectCollection getTemplateFloatSetting(Long baseTemplateId) {
        // Returns every float setting row for the base template, including disabled ones.
        QFilter qFilter = new QFilter("basetemplateid", QCP.equals, baseTemplateId);
        DynamicObjectCollection collection = QueryServiceHelper.query("tpo_template_floatset", "id,basetemplateid,type,tableentity,direct,maxrow,startrowindex,endrowindex,createrfield,createdatefield,modifierfield,modifydatefield,enable", new QFilter[]{qFilter});
        return collection;
    }

    /**
     * 根据主键查询动态模板配置
     *
     * @param primaryKey 主键
     * @return 结果
     */
    public static DynamicObject getTemplateFloatSettingByPrimaryKey(Object primaryKey) {
        // queryOne returns the single row, or null when the id is unknown.
        QFilter qFilter = new QFilter("id", QCP.equals, primaryKey);
        DynamicObject collection = QueryServiceHelper.queryOne("tpo_template_floatset", "id,basetemplateid,type,tableentity,direct,maxrow,startrowindex,endrowindex,createrfield,createdatefield,modifierfield,modifydatefield,enable", new QFilter[]{qFilter});
        return collection;
    }

    /**
     * 根据Id从缓存中查询模板
     *
     * @param templateId 模板ID
     * @return 结果
     */
    public static String getTemplateContentById(Long templateId) {
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingleFromCache(templateId, "bdtaxr_template_main");
        // An empty string, not null, signals a missing template.
        return templateObject != null ? templateObject.getString("content_tag") : "";
    }

    /**
     * 根据Id从缓存中查询模板
     *
     * @param templateId 模板ID
     * @return 结果
     */
    public static DynamicObject getTemplateDynamicObjectById(Long templateId) {
        // Returns null when no template has this id.
        return BusinessDataServiceHelper.loadSingleFromCache(templateId, "bdtaxr_template_main");
    }

    /**
     * 根据Id从缓存中查询模板
     *
     * @param templateId 模板ID
     * @return 结果
     */
    public static String getTemplateDataById(Long templateId) {
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingleFromCache(templateId, "bdtaxr_template_main");
        // An empty string, not null, signals a missing template.
        return templateObject != null ? templateObject.getString("data_tag") : "";
    }

    /**
     * 根据模板类型与模板id查询模板
     *
     * @param templateType 模板类型标识
     * @param templateId   模板ID
     * @return 结果
     */
    public static DynamicObject getTemplateObjectById(String templateType, String templateId) {
        QFilter qFilter1 = new QFilter("type", QCP.equals, templateType);
        // templateId must parse as a long, and the type must match as well.
        QFilter qFilter2 = new QFilter("id", QCP.equals, Long.parseLong(templateId));
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }

    /**
     * 根据模板id查询模板
     *
     * @param templateId 模板ID
     * @return 结果
     */
    public static DynamicObject getTemplateObjectById(String templateId) {
        QFilter qFilter2 = new QFilter("id", QCP.equals, Long.parseLong(templateId));
        // Also returns type.number under the alias typenumber, along with the validity dates.
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,number,content,content_tag,html_tag,type.number as typenumber,startdate,enddate", new QFilter[]{qFilter2});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }

    /**
     * 查询模板
     *
     * @param orgid        组织
     * @param countryType  国家地区
     * @param taxtype      税种
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @return 结果
     */
    public static DynamicObject getTemplateObject(String orgid, String countryType, String taxtype, Date startDate, Date endDate) {
        // Each id argument must parse as a long. A template is valid when it starts on or before
        // startDate and either has no end or ends on or after endDate; the first row is returned.
        QFilter qFilter1 = new QFilter("country", QCP.equals, Long.parseLong(countryType));
        QFilter qFilter2 = new QFilter("startdate", QCP.less_equals, startDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", QCP.large_equals, endDate));
        QFilter qFilter4 = new QFilter("taxtype", QCP.equals, Long.parseLong(taxtype));
        QFilter qFilter5 = new QFilter("org", QCP.equals, Long.parseLong(orgid));
        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template", "id,number,content,content_tag,html_tag,formula_tag", new QFilter[]{qFilter1,qFilter2,qFilter3,qFilter4,qFilter5});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }



    /**
     * 查询模板
     *
     * @param templateType 模板类型标识
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @return 结果
     */
    public static DynamicObject getTemplateObject(String templateType, Date startDate, Date endDate) {
        QFilter qFilter1 = new QFilter("type", QCP.equals, templateType);
        QFilter qFilter2 = new QFilter("startdate", QCP.less_equals, startDate);
        // A null enddate means open-ended, so such templates match any endDate.
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", QCP.large_equals, endDate));

        DynamicObjectCollection collection = QueryServiceHelper.query("bdtaxr_template_main", "id,number,content,content_tag,html_tag", new QFilter[]{qFilter1, qFilter2, qFilter3});
        if (collection != null && !collection.isEmpty()) {
            return collection.get(0);
        }
        return null;
    }



    /**
     * 查询模板
     * 根据查询的基础模板去找是否绑定有业务模板，如果绑定有业务模板则返回该业务模板
     * 如果没有则返回该基础模板
     *
     * @param templateType 模板类型标识
     * @param orgid        组织id
     * @param startDate    开始日期
     * @param endDate      结束日期
     * @return 结果
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgid, Date startDate, Date endDate) {
        // Delegates with the main template entity and no extra filter.
        return getTemplateObjectByConfig(templateType, orgid, startDate, endDate, "bdtaxr_template_main",null);
    }

    /**
     * 查询模板
     *
     * @param requestModel 申报请求参数
     * @return 结果
     */
    public static DynamicObject getTemplateObjectByConfig(DeclareRequestModel requestModel) {
        // The request's period strings are parsed as yyyy-MM-dd, and its business map is passed on
        // for the project address check.
        return getTemplateObjectByConfig(requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq(), "yyyy-MM-dd"), DateUtils.stringToDate(requestModel.getSkssqz(), "yyyy-MM-dd"), "bdtaxr_template_main",null,requestModel.getBusinessMap());
    }

    /**
     * 模板查询
     * @param templateType   模板类型标识
     * @param orgid          组织id
     * @param startDate      开始日期
     * @param endDate        结束日期
     * @param templateEntityId  查询的模板实体标识
     * @param filter         自定义的查询条件
     * @return 结果
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgid, Date startDate, Date endDate,String templateEntityId,QFilter filter) {
        // Delegates with no business map, so the land project address check always passes.
        return getTemplateObjectByConfig(templateType, orgid, startDate, endDate, templateEntityId,filter,null);
    }

    public static Object getTemplateIdByType(String templateType){
        QFilter typeFilter = new QFilter("type", QCP.equals, templateType);
        // Validity is checked at the current time: started on or before now, and either open-ended
        // or ending on or after now.
        QFilter dateFilter = new QFilter("startdate", QCP.less_equals, LocalDateTime.now()).and(new QFilter("enddate", QCP.large_equals, LocalDateTime.now()).or(QFilter.isNull("enddate")));
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_template_main", "id", new QFilter[]{typeFilter, dateFilter});
        // Returns the boxed int 0 when no template is valid, and otherwise the row's id object, so
        // callers get different types in the two cases.
        return obj==null?0:obj.get("id");
    }

    public static DynamicObjectCollection getAllTemplate(){
        // All main templates valid now, across every type.
        QFilter dateFilter = new QFilter("startdate", QCP.less_equals, LocalDateTime.now()).and(new QFilter("enddate", QCP.large_equals, LocalDateTime.now()).or(QFilter.isNull("enddate")));
        return QueryServiceHelper.query("bdtaxr_template_main", "", new QFilter[]{dateFilter});
    }

    public static Object getOldTemplateIdByType(String templateType){
        QFilter typeFilter = new QFilter("type", QCP.equals, templateType);
        QFilter dateFilter = new QFilter("startdate", QCP.less_equals, LocalDateTime.now()).and(new QFilter("enddate", QCP.large_equals, LocalDateTime.now()).or(QFilter.isNull("enddate")));
        // Same rule, applied to the tctb_template entity.
        DynamicObject obj = QueryServiceHelper.queryOne("tctb_template", "id", new QFilter[]{typeFilter, dateFilter});
        return obj==null?0:obj.get("id");
    }

    /**
     * 查询模板
     * @param templateType       模板类型标识
     * @param orgid              组织id
     * @param startDate          开始日期
     * @param endDate            结束日期
     * @param templateEntityId   查询的模板实体标识
     * @param filter             自定义的查询条件
     * @param businessMap        查询模板参数（接口参数）
     * @return 结果
     */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgid, Date startDate, Date endDate,String templateEntityId,QFilter filter, Map<String, String> businessMap) {
        QFilter qFilter1 = null;
        List<QFilter> filterList = new ArrayList<>();
        // Only non-null arguments become filters, so a null type or date widens the search.
        if(templateType!=null){
            qFilter1 = new QFilter("type", QCP.equals, templateType);
            filterList.add(qFilter1);
        }
        if(startDate!=null){
            filterList.add(new QFilter("startdate", QCP.less_equals, startDate));
        }
        if(endDate!=null){
            filterList.add(QFilter.isNull("enddate").or(new QFilter("enddate", QCP.large_equals, endDate)));
        }
        if(filter!=null){
            filterList.add(filter);
        }
        QFilter[] filters = filterList.toArray(new QFilter[0]);
        // tpo_template rows are queried without html_tag; other entities include it.
        String selectFields = templateEntityId.equals("tpo_template") ?"id,number,content,content_tag,conditionjson,general":"id,number,content,content_tag,html_tag,conditionjson,general";
        // Newest first, so when several templates qualify, getTemplateObj's first picks are the
        // most recently created.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(templateEntityId, selectFields, filters, "createtime desc");
        DynamicObject templateObj;
        templateObj = getTemplateObj(dynamicObjectCollection, orgid, businessMap);
        // For ccxws, if nothing was found, the search is retried with overlap instead of
        // containment: the template starts on or before endDate, and its end is open or on or
        // after startDate. A template valid from the 15th then matches a period that began on the
        // 1st.
        if("ccxws".equals(templateType) && templateObj == null){
            // 按有效期与税期有交集重新查询
            QFilter qFilter4 = new QFilter("startdate", QCP.less_equals, endDate).and((QFilter.isNull("enddate").or(new QFilter("enddate", QCP.large_equals, startDate))));
            // qFilter1 is set here because templateType is "ccxws"; the caller's extra filter is
            // kept when present.
            QFilter[] filters1 = filter == null ? new QFilter[]{qFilter1, qFilter4} : new QFilter[]{qFilter1, qFilter4, filter};
            DynamicObjectCollection dynamicObjectCollection2 = QueryServiceHelper.query(templateEntityId, selectFields, filters1, "createtime desc");
            templateObj = getTemplateObj(dynamicObjectCollection2, orgid, businessMap);
        }
        return templateObj;
    }

    public static DynamicObject getZeroDeclareTemplate(String templateType, String orgId, Date startDate, Date endDate) {
        QFilter qFilter1 = new QFilter("type", QCP.equals, templateType);
        QFilter qFilter2 = new QFilter("startdate", QCP.less_equals, startDate);
        QFilter qFilter3 = QFilter.isNull("enddate").or(new QFilter("enddate", QCP.large_equals, endDate));
        QFilter[] filters = {qFilter1,qFilter2,qFilter3};
        // Only the main template entity is searched, newest first, and getZeroTemplate makes the
        // choice.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_template_main", "id,number,content,content_tag,conditionjson,general", filters, "createtime desc");

        return getZeroTemplate(dynamicObjectCollection,orgId);
    }

    private static DynamicObject getZeroTemplate(DynamicObjectCollection dynamicObjectCollection, String orgid) {
        DynamicObject template = null;
        // Candidates are non-general templates whose condition JSON mentions zerodeclare; no
        // candidate gives null.
        List<DynamicObject> configList = dynamicObjectCollection.stream().filter(a -> !a.getBoolean("general") && StringUtil.isNotEmpty(a.getString("conditionjson"))).filter(e -> e.getString("conditionjson").contains("zerodeclare")).collect(Collectors.toList());
        if (configList.size() <= 0){
            return null;
        }
        // The default pick is the first candidate whose condition rebuilds into exactly one
        // filter.
        Optional<DynamicObject> oneFiter = configList.stream()
                .filter(object -> {
                    String conditionjson = object.getString("conditionjson");
                    QFilter qFilter4 = FilterBuilderUtils.buildFilter(conditionjson, "tctb_tax_main_form");
                    QFilter[] recombine = qFilter4.recombine();
                    return recombine.length == 1;
                }).findFirst();
        if (oneFiter.isPresent()) {
            template = oneFiter.get();
        }

        // Candidates with more than one filter are checked against the org's tax main record; the
        // first match replaces the default, so an org-specific template outranks the default one.
        List<DynamicObject> moreFilter = configList.stream().filter(object -> {
            String conditionjson = object.getString("conditionjson");
            QFilter qFilter4 = FilterBuilderUtils.buildFilter(conditionjson, "tctb_tax_main_form");
            QFilter[] recombine = qFilter4.recombine();
            return recombine.length>1;
        }).collect(Collectors.toList());
        if (StringUtil.isNotEmpty(orgid) && moreFilter.size() >0){
            QFilter orgQfilter = new QFilter("orgid", QCP.equals, Long.valueOf(orgid));
            Optional<DynamicObject> optional = moreFilter.stream().filter(dynamicObject -> {
                String conditionjson = dynamicObject.getString("conditionjson");
                // isTaxMainMatched masks the zerodeclare and location parts, so only the remaining
                // conditions decide the match.
                return !CollectionUtils.isEmpty(isTaxMainMatched(orgQfilter, conditionjson));
            }).findFirst();
            if (optional.isPresent()) {
                template =optional.get();
            }
        }

        return template;
    }

    /**
     * Maps a template type to an app prefix by substring, checked in order, so a type containing
     * both "qysds" and "zzs" gets tccit; any other type is returned unchanged.
     */
    private static String getAppidByTemplateType(String templateType) {
        if (templateType.contains("qysds")) {
            return "tccit";
        } else if (templateType.contains("zzs")) {
            return "tcvat";
        } else if (templateType.contains("ccxws")) {
            return "tcret";
        } else if (templateType.contains("FR00")) {
            return "tcvvt";
        } else {
            return templateType;
        }
    }

    private static DynamicObject getTemplateObj(DynamicObjectCollection dynamicObjectCollection, String orgid, Map<String, String> businessMap) {
        // A single row is returned without checking its condition.
        if (dynamicObjectCollection.size() == 1){
            return dynamicObjectCollection.get(0);
        } else if (dynamicObjectCollection.size()>1){
            // Rows fall into three groups: non-general with a condition, non-general without one,
            // and general ones.
            List<DynamicObject> configList = dynamicObjectCollection.stream().filter(a -> !a.getBoolean("general") && StringUtil.isNotEmpty(a.getString("conditionjson"))).collect(Collectors.toList());
            List<DynamicObject> configEmptyList = dynamicObjectCollection.stream().filter(a -> !a.getBoolean("general") && StringUtil.isEmpty(a.getString("conditionjson"))).collect(Collectors.toList());
            Optional<DynamicObject> generalOption = dynamicObjectCollection.stream().filter(a -> a.getBoolean("general")).findFirst();
            DynamicObject template = null;
            // A conditional template is tried only when an org id is given; the first, and so
            // newest, that passes configFilter wins.
            if (StringUtil.isNotEmpty(orgid) && !CollectionUtils.isEmpty(configList)){
                QFilter orgQfilter = new QFilter("orgid", QCP.equals, Long.valueOf(orgid));
                Optional<DynamicObject> optional = configList.stream().filter(dynamicObject -> {
                    return configFilter(businessMap, orgQfilter, dynamicObject);
                }).findFirst();
                if (optional.isPresent()) {
                    template =optional.get();
                }
            }
            // Fallback order: the first unconditional non-general template, then the first general
            // one, else null.
            if (template==null){
                if (!CollectionUtils.isEmpty(configEmptyList)){
                    template = configEmptyList.get(0);
                }else if (generalOption.isPresent()){
                    template = generalOption.get();
                }
            }
            return template;
        }
        // An empty collection gives null.
        return null;
    }

    /**
     * A conditional template matches when it is not a zero-declaration template, its land project
     * address condition holds (or no project is given), and the org satisfies its condition in
     * tctb_tax_main.
     */
    private static boolean configFilter(Map<String, String> businessMap, QFilter orgQfilter, DynamicObject dynamicObject) {
        String conditionjson = dynamicObject.getString("conditionjson");
        if (conditionjson.contains("zerodeclare")) {
            return false;
        }
        if (!isLatProjectAddressMatched(conditionjson, businessMap)) {
            return false;
        }
        return !CollectionUtils.isEmpty(isTaxMainMatched(orgQfilter, conditionjson));
    }

    private static List<DynamicObject> isTaxMainMatched(QFilter orgQfilter, String conditionjson) {
        // The stored condition is rebuilt as a filter on tctb_tax_main_form and rewritten by
        // dealAddress before use.
        QFilter qFilter4 = FilterBuilderUtils.buildFilter(conditionjson, "tctb_tax_main_form");
        QFilter taxationsys = new QFilter("taxationsys", QCP.equals, TaxationsysMappingEnum.CHN.getId());
        dealAddress(qFilter4);
        // Queries tctb_tax_main ids that meet the condition together with the org and the CHN
        // taxation system; a non-empty list means the org matches.
        return QueryInHelper.queryBySplitFilter("tctb_tax_main", "id", Collections.singletonList(qFilter4), Lists.newArrayList(orgQfilter, taxationsys));
    }

    /**
     * 处理土增税预缴项目的清算单元所在地址，判断是否匹配
     *
     * @param conditionJson 业务组织的匹配条件（json序列化后的过滤条件回显json）
     * @param businessMap 查询参数（接口传参）
     * @return true-匹配 false-不匹配
     */
    private static boolean isLatProjectAddressMatched(String conditionJson, Map<String, String> businessMap) {
        // 1.如果参数为空,直接返回true,不执行后续
        if (CollectionUtils.isEmpty(businessMap) || !businessMap.containsKey("latprojectid")) {
            // With no project id in the business map there is nothing to check, so the template
            // passes.
            return true;
        }
        // 2.解析出eas的filter
        QFilter configFilter = FilterBuilderUtils.buildFilter(conditionJson, "tctb_tax_main_form");
        // 3.解析处理清算单元所在地址的filter（eas的查询条件位置和税务的查询条件位置不一致，需要变换路径）
        dealLatAddressFilter(configFilter);
        // 4.构建查询条件
        QFilter idFilter = new QFilter("id", QCP.equals, Long.parseLong(businessMap.get("latprojectid")));
        // dealLatAddressFilter changed configFilter in place, so only the location conditions
        // apply when checking that the clearing unit with this id exists; latprojectid must parse
        // as a long.
        boolean match = QueryServiceHelper.exists("tdm_tdzzs_clearing_unit", new QFilter[]{idFilter, configFilter});
        return match;
    }

    /**
     * 重构清算单元所在地址的过滤条件，并获取对应的子节点id和需要匹配的id集合。（这里仅是对过滤的前端条件匹配做处理,不对底层匹配逻辑做改变）
     *
     * @param conditionFilters 当前处理的条件
     * @return 处理后的条件
     */
    private static QFilter dealLatAddressFilter(QFilter conditionFilters) {
        // Works recursively on the filter tree and changes each node in place; the return value is
        // the same object.
        String property = conditionFilters.getProperty();
        Object value = conditionFilters.getValue();
        String cp = conditionFilters.getCP();

        // 屏蔽清算单元所在地址以外的条件
        if (!property.equals("location") && !property.equals("location.fullname")) {
            // Any condition other than location or location.fullname is masked, so the address
            // check ignores the rest of the template's condition.
            conditionFilters.maskCurrent();
        }
        // 处理清算单元所在地址，遇到'清算单元所在地址'，1.需要改为表达式.2.变更表达式字段和参数.3.前端传参，值为完整名称，要兼容查询子节点
        if ("location.fullname".equals(property)) {
            // 参数中 如果包含多个，eas会使用in，如果存在等于的情况，只可能是一个名称
            conditionFilters.__setProperty("location");
            // The full name is replaced by the ids of that division and all its descendants; for
            // example, a province name expands to its own id plus every city and district id below
            // it. equals becomes in, and not equals becomes not in.
            List<String> subIds = getSubIds(value);
            // When no division matches, the property is already renamed to location, but the name
            // value and the operator stay as they were.
            if (EmptyCheckUtils.isNotEmpty(subIds)) {
                // 更改表达式，修改表达式的字段与值
                conditionFilters.__setValue(subIds);
                if (cp.equals(QCP.equals)) {
                    conditionFilters.__setCP(QCP.in);
                } else if (cp.equals(QCP.not_equals) || cp.equals(QCP.not_equals2)) {
                    conditionFilters.__setCP(QCP.not_in);
                }
            }
        }

        // 继续处理嵌套的filter
        List<QFilter.QFilterNest> nests = conditionFilters.getNests(false);
        // Nested filters are handled the same way, depth first.
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            dealLatAddressFilter(filter);
        }

        return conditionFilters;
    }

    /**
     * 过滤条件处理，对注册地址、实际地址做特殊处理，表达式处理（名称转id）
     *
     * @param conditionFilters old
     * @return new
     */
    public static QFilter dealAddress(QFilter conditionFilters) {
        // Used for tax main matching; it changes the filter tree in place and returns the same
        // filter.
        String property = conditionFilters.getProperty();
        Object value = conditionFilters.getValue();
        String cp = conditionFilters.getCP();

        // 屏蔽zerodeclare及所在地址条件
        if (property.contains("zerodeclare") || property.contains("location") || property.contains("location.fullname")) {
            // zerodeclare and any location condition are masked here and take no part in the tax
            // main query.
            conditionFilters.maskCurrent();
        }
        // 处理注册地址or实际地址，遇到'注册地址/实际地址'，1.需要改为表达式.2.变更表达式字段和参数.3.前端传参，值为完整名称，要兼容查询子节点
        if ("registeraddress.fullname".equals(property) || "actualaddress.fullname".equals(property)) {
            // 参数中 如果包含多个，eas会使用in，如果存在等于的情况，只可能是一个名称
            if (cp.equalsIgnoreCase("not like") || cp.equalsIgnoreCase("like")) {
                // like and not like cannot be turned into an id list, so such a condition on an
                // address full name throws KDBizException naming the field.
                throw new KDBizException(String.format(
                        ResManager.loadKDString("%s字段，不支持配置not_like/like过滤条件",
                                "TemplateUtils_1", "taxc-bdtaxr-common"),
                        property));
            }
            // The two address full-name properties are rewritten to their base properties and
            // expanded to division ids, with the same operator mapping as dealLatAddressFilter.
            if ("registeraddress.fullname".equals(property)) {
                conditionFilters.__setProperty("registeraddress");
            } else if ("actualaddress.fullname".equals(property)) {
                conditionFilters.__setProperty("actualaddress");
            }
            List<String> subIds = getSubIds(value);
            if (EmptyCheckUtils.isNotEmpty(subIds)) {
                // 更改表达式，修改表达式的字段与值
                conditionFilters.__setValue(subIds);
                if (cp.equals(QCP.equals)) {
                    conditionFilters.__setCP(QCP.in);
                } else if (cp.equals(QCP.not_equals) || cp.equals(QCP.not_equals2)) {
                    conditionFilters.__setCP(QCP.not_in);
                }
            }
        }

        // 继续处理嵌套的filter
        List<QFilter.QFilterNest> nests = conditionFilters.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            dealAddress(filter);
        }

        return conditionFilters;
    }

    /**
     * 根据name获取子节点id列表
     *
     * @param value 行政区划完整名称或名称列表
     */
    private static List<String> getSubIds(Object value) {
        // A String becomes a one-name list and a List is used as is; any other value returns null,
        // which callers treat as no ids.
        List<Object> names = null;
        if (value instanceof String) {
            names = Collections.singletonList((String) value);
        } else if (value instanceof List) {
            names = (List<Object>) value;
        }
        if (names != null) {
            // Divisions are looked up by exact fullname, and their ids start the list before
            // descendants are added.
            List<DynamicObject> admindivisions = QueryInHelper.batchQuery("bd_admindivision", "id,fullname", "fullname", names);
            List<String> parentIds = admindivisions.stream().map(a -> a.getString("id")).collect(Collectors.toList());
            ArrayList<String> collectIds = new ArrayList<>(parentIds.size());
            collectIds.addAll(parentIds);
            // 逐层去查最底层
            getSubLeverIds(parentIds, collectIds);
            return collectIds;
        }

        return null;
    }

    private static void getSubLeverIds(List<String> parentIds, List<String> collectIds) {
        // Ids are converted to Long for the parent.id query, so each id must be numeric.
        List<Object> parentId = parentIds.stream().map(Long::valueOf).collect(Collectors.toList());
        // One query per level fetches the children of the current level, such as a province, then
        // its cities, then their districts. The recursion stops when a level adds nothing new.
        List<DynamicObject> admindivisions = QueryInHelper.batchQuery("bd_admindivision", "id", "parent.id", parentId);
        List<String> listTemp = admindivisions.stream().map(a -> a.getString("id")).collect(Collectors.toList());
        // 排除已有的
        listTemp.removeIf(a -> collectIds.contains(a));
        // Ids already collected were removed just above, which prevents revisiting a division and
        // ends the recursion even if the tree loops.
        if (listTemp.size() > 0) {
            collectIds.addAll(listTemp);
            getSubLeverIds(listTemp, collectIds);
        }
    }

    public static Boolean queryReportExists(String orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit) {
        // 查询单据类型
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        // The template type must exist, since its maintable is read directly. Periods match as a
        // range from the start of startDate's day to the end of endDate's day.
        String mainTable = typeObject.getString("maintable");

        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", QCP.large_equals, DateUtils.getDayFirst(startDate));
        QFilter skssqzFilter = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(endDate));

        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);
        if ("fcscztdsys".equals(templateTypeId)) {
            templateFilter.and(new QFilter("tcrettype", QCP.equals, "fcscztdsys"));
        }
        if (taxLimit != null) {
            templateFilter.and(new QFilter("taxlimit", QCP.equals, taxLimit));
        }
        // Only existence is checked; no row is loaded.
        return QueryServiceHelper.exists(mainTable, new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, templateFilter});
    }


    public static DynamicObject queryReportExistsId(String orgId, String templateTypeId, Date startDate, Date endDate, String taxLimit) {
        // 查询单据类型
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");

        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // Here the dates must equal skssqq and skssqz exactly; one row with id and datatype is
        // returned, or null.
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, startDate);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, endDate);

        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);
        if ("fcscztdsys".equals(templateTypeId)) {
            templateFilter.and(new QFilter("tcrettype", QCP.equals, "fcscztdsys"));
        }
        if (taxLimit != null) {
            templateFilter.and(new QFilter("taxlimit", QCP.equals, taxLimit));
        }
        return QueryServiceHelper.queryOne(mainTable, "id,datatype", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, templateFilter});
    }

    // 保存报表时，查找是否存在相同的申报期间、税务机关、businessno且由系统生成的数据并提示
    public static DynamicObject queryReportExists(String orgId, String templateTypeId, Date startDate, Date endDate, String taxauthority, String businessno) {
        // 查询单据类型
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");

        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", QCP.large_equals, DateUtils.getDayFirst(startDate));
        QFilter skssqzFilter = new QFilter("skssqz", QCP.less_equals, DateUtils.getDayLast(endDate));

        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);
        // taxauthority must be numeric, as it is parsed as a long.
        QFilter taxauthorityFilter = new QFilter("taxauthority", QCP.equals, Long.parseLong(taxauthority));
        QFilter szybhFilter = new QFilter("businessno", QCP.equals, businessno);
        DynamicObject szyObj = QueryServiceHelper.queryOne(mainTable, "id,datatype", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, templateFilter, taxauthorityFilter, szybhFilter});
        // A row whose datatype is "1" aborts the save with the duplicate error. Any other row, or
        // null when none matches, is returned for the caller to handle.
        if (szyObj != null && "1".equals(szyObj.getString("datatype"))) {
            throw new KDBizException(ResManager.loadKDString("存在相同的税务机关、税务组织、所属税期、水资源税编号且由系统生成的申报数据！", "TemplateUtils_0", "taxc-bdtaxr-common"));
        }
        return szyObj;
    }

    public static DynamicObject queryReportExists(String orgId, String templateTypeId, Date declaredate) {
        // 查询单据类型
        DynamicObject typeObject = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");
        String mainTable = typeObject.getString("maintable");

        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));

        // Matches reports whose declaredate falls in the same calendar month as the given
        // declaredate, from the first to the last day of that month.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaredate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaredate);
        QFilter skssqqFilter = new QFilter("declaredate", QCP.large_equals, firstDateOfMonth);
        QFilter skssqzFilter = new QFilter("declaredate", QCP.less_equals, lastDateOfMonth);

        QFilter templateFilter = new QFilter("type", QCP.equals, templateTypeId);

        DynamicObject qtsfObj = QueryServiceHelper.queryOne(mainTable, "id,datatype", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, templateFilter});
        return qtsfObj;
    }

}
