/*
 * Renders tax return templates, stored as spreadsheet JSON in a template record's content_tag, in
 * two forms: Excel workbooks written under BASE_PATH and uploaded to the attachment file service,
 * and HTML tables whose {{ }} placeholders are left for field values to be filled in later. On the
 * Excel path a template is loaded, its field metadata and per-field cell-format configs
 * (FormulaVo, keyed by field key) are resolved, and buildExcel walks each visible sheet. It writes
 * rows through createSheetRow, or through buildExport for RESULT output, which expands dynamic
 * rows from the value map, then merges spans and appends a hidden sheet holding the template id.
 * The HTML path runs buildSbbHtml, then getTableHtml, then the row and cell builders, which choose
 * a widget by cell type code. Helpers parse cell-type JSON, query template data into flat
 * key-to-value maps and build base-data display text.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.BasePointInfo;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.ExcelUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 模板展示util
 */
public class TemplateShowUtils {

    /**
     * Number of columns and rows that a cell comment's anchor box extends past its cell, so each
     * comment box spans 3 columns by 3 rows starting at the cell itself.
     */
    private static final int COMMENT_OFF = 3;

    private static Log LOGGER = LogFactory.getLog(TemplateShowUtils.class);

    /**
     * 读
     */
    public static final String SHOW_TYPE_READ = "read";
    /**
     * 编辑
     */
    public static final String SHOW_TYPE_EDIT = "edit";

    /**
     * Local folder for every generated workbook; all file names joined to it first pass through
     * FilenameUtils.getName, so only the last path segment of a name is used.
     */
    public static final String BASE_PATH = System.getProperty("user.home") + File.separator + "template" + File.separator;

    /**
     * 生成模板导入
     */
    public static final String BUILD_ORIGIN = "origin";

    /**
     * Any build type other than BUILD_RESULT, this one included, makes buildExcel copy template
     * rows one-to-one and merge spans at their template coordinates.
     */
    public static final String BUILD_IMPORT = "IMPORT";

    /**
     * 生成模板结果导出
     */
    public static final String BUILD_RESULT = "RESULT";
    /**
     * json 中页签ID标志
     */
    public static final String PARA_PAGE_ID = "{PAGE_ID}";

    public static final String CELL_HYPER_LINK_DETAIL = "cellHyperLinkDetail";

    public static final String RULE_ID = "ruleId";

    private static final boolean parseHyperLink = false;

    /**
     * Text prefix of the marker cell that ends a dynamic template row; createSheetRow skips such
     * cells, and buildExport reads the part after the first '#' as "prefix#startNumber".
     */
    public static final String DYN_ROW_NO_PRE = "dynRow#";

    /**
     * Name of the sheet that createHiddenSheet adds last to each workbook, holding the template id
     * in cell A1.
     */
    public static final String HIDDEN_SHEET_NAME = "TEMPLATE_ID";

    /**
     * Entry n holds n zeros, for n from 0 to 20; getCellStyle appends entry `scale` after "0." to
     * build a decimal number format, e.g. scale 2 gives "0.00".
     */
    private static final String[] DECIMAL_SCALE_SUFFIX = {"","0","00","000","0000","00000","000000",
            "0000000","00000000","000000000","0000000000","00000000000","000000000000","0000000000000",
            "00000000000000","000000000000000","0000000000000000","00000000000000000","000000000000000000",
            "0000000000000000000","00000000000000000000"};

    /**
     * 获取渲染后的excel
     *
     * @param buildType
     * @param templateId
     * @return
     */
    public static InputStream getbuildExcel(String buildType, Long templateId) {
        // Builds (or reuses) the template workbook, then opens it from BASE_PATH; the caller owns
        // and must close the stream, and gets null after a logged error when the file is absent,
        // for instance when the template record was not found.
        String templateHtml = buildExcel(buildType, templateId);
        InputStream in = null;
        // buildExcel returns a bare file name here, so getName plus normalize keep the open inside
        // BASE_PATH.
        File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
        return in;
    }

    /**
     * 渲染后的excel
     *
     * @param buildType
     * @param templateId
     * @return
     */
    public static String buildExcel(String buildType, Long templateId) {
        // Uses the cached template record; when it is null no file is made and the returned name
        // is just the id without ".xlsx".
        DynamicObject templateObject
                = BusinessDataServiceHelper.loadSingleFromCache(templateId, "bdtaxr_template_main");
        String fileName = templateId.toString();
        if (templateObject != null) {
            Date updateTime = (Date) templateObject.get("updateTime");
            if (updateTime != null) {
                // Adding the update time to the name means an edited template gets a new file
                // name, while an unchanged one maps to the same file, e.g. id 42 gives "42" +
                // timestamp + ".xlsx", or "42.xlsx" when updateTime is null.
                fileName += DateUtils.format(updateTime, "yyyyMMddHHmmssSS");
            }
            fileName += ".xlsx";
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
            // An existing file is reused as is, so a workbook is built at most once per template
            // id and update time.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                String jsonString = templateObject.getString("content_tag");
                Map<String, EntityField> fieldMap =
                        TemplateUtils.getAllEntityShow(SpreadUtils.getMetadataNumberMap(SpreadUtils.getSheets(jsonString, null)));
                Map<String, FormulaVo> formulaVoMap = CacheFormulaService.getCellFormulas(templateId);

                List<String> dynRowList = DynamicRowService.getDynRowNoList(templateId);

                // hideSheets is null here, so only sheets marked invisible in the JSON are
                // skipped, and the default row-number values are passed for every build type.
                buildExcel(buildType, templateId, jsonString, null, fieldMap, file, formulaVoMap, getDownLoadDefaultData(),
                        dynRowList);
            }
        }
        // Returns the computed name whether or not a file was built in this call, not the upload
        // path that the inner buildExcel returns.
        return fileName;
    }

    // 下载模板时动态行的默认行号数据
    private static Map<String,String> getDownLoadDefaultData(){
        // Fixed values for the row-number fields of the first dynamic row of several tables; the
        // keys use "_" separators, which makes createSheetRow switch its value lookups to "_" form
        // when this map is passed.
        Map<String, String> valMap = new HashMap<String, String>();

        valMap.put("tccit_qysds_ext_dyn_1_rownumber", "7.1");
        valMap.put("tccit_qysds_ext_dyn2_1_rownumber", "8.1");
        valMap.put("tccit_qysds_ext_dyn3_1_rownumber", "13.1");
        valMap.put("tccit_qysds_a201020_dyn1_1_rownumber", "1.1");
        valMap.put("tccit_qysds_a201020_dyn2_1_rownumber", "2.1");
        valMap.put("tccit_qysds_fzjgxx_dyn_1_rownumber", "1");

        return valMap;
    }

    /**
     * 生成结果excel并返回文件名称
     *
     * @param templateId
     * @param valMap
     * @return
     */
    @Deprecated
    public static String downResultExcel(Long templateId, Map<String, String> valMap) {
        // Same as the three-argument overload with no extra sheets hidden.
        DynamicObject templateObject = TemplateUtils.getTemplateDynamicObjectById(templateId);
        return downResultExcel(templateObject,null,valMap);
    }

    /**
     * 生成结果excel并返回文件名称
     * @param templateId
     * @param hideSheets
     * @param valMap
     * @return
     */
    public static String downResultExcel(Long templateId,List<String> hideSheets, Map<String,String> valMap){
        DynamicObject templateObject = TemplateUtils.getTemplateDynamicObjectById(templateId);
        return downResultExcel(templateObject,hideSheets,valMap);
    }

    /**
     * 生成结果excel并返回文件名称
     *
     * @param templateObject
     * @param hideSheets
     * @param valMap
     * @return
     */
    public static String downResultExcel(DynamicObject templateObject, List<String> hideSheets, Map<String, String> valMap) {
        // A random name makes every call write and upload a new file, unlike the cached template
        // build, so result exports are never reused.
        String fileName = UUID.randomUUID().toString() + ".xlsx";
        if (templateObject != null) {
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
            file.getParentFile().mkdirs();
            String jsonString = templateObject.getString("content_tag");
            Map<String, EntityField> fieldMap =
                    TemplateUtils.getAllEntityShow(SpreadUtils.getMetadataNumberMap(SpreadUtils.getSheets(jsonString, null)));
            Long templateId = templateObject.getLong("id");
            Map<String, FormulaVo> formulaVoMap = CacheFormulaService.getCellFormulas(templateId);

            List<String> dynRowList = DynamicRowService.getDynRowNoList(templateId);

            // Passing "RESULT" routes the rows through buildExport, so dynamic rows expand to as
            // many rows as valMap holds.
            buildExcel("RESULT", templateId, jsonString, hideSheets, fieldMap, file, formulaVoMap, valMap, dynRowList);
        }
        return fileName;
    }

    /**
     * 生成结果excel并返回文件名称
     *
     * @param template
     * @param hideSheets
     * @param valMap
     * @param fieldMap
     * @param cellTypeFormulas
     * @return
     */
    public static String downResultExcelNew(DynamicObject template, List<String> hideSheets, Map<String, String> valMap,
                                      Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeFormulas) {
        // Same flow as downResultExcel but with caller-supplied field and format maps, skipping
        // their loading.
        String fileName = UUID.randomUUID().toString() + ".xlsx";
        if (template != null) {
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
            file.getParentFile().mkdirs();
            String jsonString = template.getString("content_tag");
            Long templateId = template.getLong("id");

            List<String> dynRowList = DynamicRowService.getDynRowNoList(templateId);

            // Unlike downResultExcel, this returns buildExcel's result, which is the uploaded path
            // or an empty string when writing or uploading failed, in place of the generated name;
            // a null template still yields the bare UUID name.
            fileName = buildExcel("RESULT", templateId, jsonString, hideSheets, fieldMap, file, cellTypeFormulas, valMap,
                    dynRowList);
        }
        return fileName;
    }

    /**
     * 得到下载的文件流
     *
     * @param template
     * @param valMap
     * @return
     */
    @Deprecated
    public static InputStream getDownResultExcelFile(DynamicObject template, Map<String, String> valMap) {
        List<String> hideSheets = new ArrayList<>();
        // Only for these two template numbers, sheet A06779 is hidden when no
        // tccit_qysds_a06779_bill row has sbbid equal to the value map's tcvat_nsrxx_1_id.
        if(Lists.newArrayList("CITQR2023", "CITQR2023-HUBEI").contains(template.getString("number"))){
            boolean exists = QueryServiceHelper.exists("tccit_qysds_a06779_bill", new QFilter[]{new QFilter("sbbid", "=", valMap.get("tcvat_nsrxx_1_id"))});
            if(!exists){
                //如不存在即隐藏表
                hideSheets.add("A06779");
            }
        }
        return getDownResultExcelFile(template,hideSheets,valMap);
    }

    /**
     * 得到下载的文件流
     *
     * @param template
     * @param hideSheets
     * @param valMap
     * @return
     */
    public static InputStream getDownResultExcelFile(DynamicObject template, List<String> hideSheets, Map<String, String> valMap) {
        // Writes a fresh result file, then opens it; the caller must close the stream, which is
        // null after a logged error if the file cannot be opened.
        String templateHtml = downResultExcel(template, hideSheets, valMap);
        InputStream in = null;
        File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
        return in;
    }

    /**
     * 得到下载的文件流
     *
     * @param template
     * @param hideSheets
     * @param valMap
     * @param fieldMap
     * @param cellTypeFormulas
     * @return
     */
    public static InputStream getDownResultExcelFileNew(DynamicObject template, List<String> hideSheets,
                                                        Map<String, String> valMap,
                                                        Map<String, EntityField> fieldMap,
                                                        Map<String, FormulaVo> cellTypeFormulas) {
        // The returned path's last segment is used as the local file name under BASE_PATH; a
        // missing file yields null after logging.
        String templateHtml = downResultExcelNew(template, hideSheets, valMap, fieldMap, cellTypeFormulas);
        InputStream in = null;
        File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
        return in;
    }

    /**
     * 得到下载的文件流
     *
     * @param templateId
     * @param valMap
     * @return
     */
    @Deprecated
    public static InputStream getDownResultExcelFile(Long templateId, Map<String, String> valMap) {
        // Delegates with hideSheets null, so only sheets hidden in the template JSON are dropped.
        return getDownResultExcelFile(templateId,null,valMap);
    }

    /**
     * 得到下载的文件流
     *
     * @param templateId
     * @param hideSheets
     * @param valMap
     * @return
     */
    public static InputStream getDownResultExcelFile(Long templateId, List<String> hideSheets, Map<String, String> valMap) {
        // Loads the template by id, writes a new result file, and opens it; the stream is null
        // when the file is missing.
        String templateHtml = downResultExcel(templateId, hideSheets, valMap);
        InputStream in = null;
        File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage());
        }
        return in;
    }

    /**
     * 查询模板字段信息列表
     *
     * @param templateId
     * @return
     */
    public static Map<String, EntityField> queryTemplateField(Long templateId) {
        // Collects field metadata for every entity linked to the template's type, using "#" as the
        // key separator, then keeps only fields that appear in the template's cells; returns an
        // empty map when the template is not found.
        Map<String, EntityField> map = new HashMap<>(16);
        DynamicObject templateObject
                = BusinessDataServiceHelper.loadSingleFromCache(templateId, "bdtaxr_template_main");
        if (templateObject != null) {
            DynamicObject typeObject = (DynamicObject) templateObject.get("type");
            String type = typeObject.getString("id");
            Map<String, EntityField> fieldMap = new HashMap<>(16);
            Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);
            for (Map.Entry<String, String> entity : listTab.entrySet()) {
                // Maps from several entities are merged in order, so a key present in two entities
                // keeps the later entity's field.
                fieldMap.putAll(TemplateUtils.getEntityFieldMapForAllImportCheck(entity.getKey(), "#", null));
            }
            String jsonString = templateObject.getString("content_tag");
            return queryTemplateField(fieldMap, jsonString);
        }
        return map;
    }

    /**
     * 查询数据
     *
     * @return
     */
    public static Map<String, String> queryData(Long orgId, String templateTypeId, Date startdate, Date enddate) {
        // Returns an empty map for a null type id; otherwise the result merges the main table's
        // data with that of each child entity of the type, all flattened by
        // TemplateUtils.dataToMap with "_" separators.
        Map<String, String> dataMap = new HashMap<>();
        if (templateTypeId == null) {
            return dataMap;
        }
        DynamicObject typeObject
                = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");

        String mainTable = typeObject.getString("maintable");
        QFilter org = new QFilter("org", "=", orgId);
        // The period filter widens the dates to whole days: start from the first moment of
        // startdate's day, end up to the last moment of enddate's day.
        QFilter qqy = new QFilter("skssqq", ">=", DateUtils.getDayFirst(startdate));
        QFilter qqz = new QFilter("skssqz", "<=", DateUtils.getDayLast(enddate));
        QFilter qt = new QFilter("type", "=", templateTypeId);
        Map<String, String> mainMap = TemplateUtils.dataToMap(mainTable, "_", new QFilter[]{org, qqy, qqz, qt});
        dataMap.putAll(mainMap);

        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
        // Child entities are linked through sbbid to the first main record's id, read from the
        // flattened key mainTable + "_1_id"; the main table itself is skipped in the loop so its
        // data is not loaded twice.
        String mainId = mainMap.get(mainTable + "_" + "1" + "_" + "id");
        QFilter sbbId = new QFilter("sbbid", "=", mainId);
        if (entityList != null && !entityList.isEmpty()) {
            for (DynamicObject dobj : entityList) {
                String entityId = dobj.getString("entityid");
                if (mainTable.equals(entityId)) {
                    continue;
                }
                Map<String, String> dMap = TemplateUtils.dataToMap(entityId, "_", new QFilter[]{sbbId});
                dataMap.putAll(dMap);
            }
        }
        return dataMap;
    }

    /**
     * 查询数据
     *
     * @return
     */
    public static Map<String, String> queryData(Long templateId, String mainPk, String splitStr) {
        // Loads the main record by primary key and then every entity the template's formulas
        // reference, filtered by sbbid; mainPk must be numeric, since Long.parseLong throws
        // NumberFormatException otherwise.
        Map<String, String> dataMap = new HashMap<>();

        DynamicObject templateObject = BusinessDataServiceHelper
                .loadSingleFromCache(templateId, "bdtaxr_template_main");
        if (templateObject == null) {
            return dataMap;
        }
        // 使用模板类型的主表作为主表
        String mainTable = "";
        // With no type on the template, mainTable stays empty, so the main query targets "" and no
        // metadata entity is skipped as the main table.
        DynamicObject type = templateObject.getDynamicObject("type");
        if (type != null) {
            mainTable = type.getString("maintable");
        }

        QFilter pkId = new QFilter("id", "=", Long.parseLong(mainPk));
        Map<String, String> mainMap = TemplateUtils.dataToMapForExport(mainTable, splitStr, new QFilter[]{pkId});
        dataMap.putAll(mainMap);

        // 从模板配置中获取字段所在的所有单据主体, 查询单据内容
        Map<String, String> metadataMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
        if (metadataMap != null && !metadataMap.isEmpty()) {
            QFilter stringSbbIdFilter = new QFilter("sbbid", "=", mainPk);
            // Both filter forms are built because sbbid is stored as a long in the entities listed
            // in DeclareConstant.LONG_SBBID_ENTITIES and as a string elsewhere.
            QFilter longSbbIdFilter = new QFilter("sbbid", "=", Long.parseLong(mainPk));

            for (String entityId : metadataMap.keySet()) {
                if(mainTable.equals( entityId)){
                    continue;
                }
                // 查询实体单据(根据主表id查询)
                if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entityId)) {
                    // Later entities overwrite earlier keys in dataMap, so key collisions resolve
                    // to the last entity iterated.
                    Map<String, String> dMap = TemplateUtils.dataToMapForExport(entityId, splitStr, new QFilter[]{longSbbIdFilter});
                    dataMap.putAll(dMap);
                } else {
                    Map<String, String> dMap = TemplateUtils.dataToMapForExport(entityId, splitStr, new QFilter[]{stringSbbIdFilter});
                    dataMap.putAll(dMap);
                }
            }
        }

        return dataMap;
    }

    /**
     * 查询数据
     *
     * @return
     */
    public static Map<String, String> queryData(String templateTypeId, String mainPk, String splitStr) {
        // Same as the previous overload, but the entity list comes from the template type's
        // entryentity rows instead of the template's formula metadata.
        Map<String, String> dataMap = new HashMap<>();
        if (templateTypeId == null) {
            return dataMap;
        }
        DynamicObject typeObject
                = BusinessDataServiceHelper.loadSingleFromCache(templateTypeId, "tpo_template_type");

        String mainTable = typeObject.getString("maintable");
        // The filter on id uses the parsed mainPk, so a non-numeric key throws before any query
        // runs.
        QFilter org = new QFilter("id", "=", Long.parseLong(mainPk));
        Map<String, String> mainMap = TemplateUtils.dataToMapForExport(mainTable, splitStr, new QFilter[]{org});
        dataMap.putAll(mainMap);

        DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
        QFilter sbbId = new QFilter("sbbid", "=", mainPk);
        QFilter sbbId1 = new QFilter("sbbid", "=", Long.parseLong(mainPk));
        if (entityList != null && !entityList.isEmpty()) {
            for (DynamicObject dobj : entityList) {
                QFilter qFilter;
                String entityId = dobj.getString("entityid");
                if (mainTable.equals(entityId)) {
                    continue;
                }
                // Picks the long or string sbbid filter per entity, as in the template-id
                // overload.
                if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entityId)) {
                    qFilter = sbbId1;
                } else {
                    qFilter = sbbId;
                }
                Map<String, String> dMap = TemplateUtils.dataToMapForExport(entityId, splitStr, new QFilter[]{qFilter});
                dataMap.putAll(dMap);
            }
        }
        return dataMap;
    }

    /**
     * Returns 0 for null, blank or non-numeric input, since any exception from Integer.valueOf is
     * swallowed.
     */
    public static Integer getInteger(String str) {
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 从模板获取 excel
     *
     * @param templateId
     * @return
     */
    public static Map<String, String> getTemplateExcelDataMap(Long templateId) {
        // Builds (or reuses) the import workbook, then reads it back into a map via ExcelUtils;
        // both the stream and the workbook are closed by try-with-resources, and IOExceptions
        // become KDBizException.
        try (InputStream inputStream = getbuildExcel(BUILD_IMPORT, templateId);

             Workbook hssfWorkbook = ExcelUtils.getWorkbook(inputStream)) {
            return ExcelUtils.readDataToMap(hssfWorkbook, false, null);
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
    }


    /**
     * 查询模板字段信息列表(按模板实体ID查询)
     *
     * @param templateId
     * @param entityTemplate
     * @return
     */
    public static Map<String, EntityField> queryTemplateFieldByTmpId(Long templateId, String entityTemplate) {
        // Loads the template from the given entity and resolves fields from the entities its
        // formulas reference; returns an empty map when the template is missing.
        Map<String, EntityField> map = new HashMap<>(16);
        DynamicObject templateObject
                = BusinessDataServiceHelper.loadSingleFromCache(templateId, entityTemplate);
        if (templateObject != null) {
            Map<String, EntityField> fieldMap = new HashMap<>(16);
            Map<String, String> listTab = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
            for (Map.Entry<String, String> entity : listTab.entrySet()) {
                fieldMap.putAll(TemplateUtils.getEntityFieldMapForAllImportCheck(entity.getKey(), "#", null));
            }
            String jsonString = templateObject.getString("content_tag");
            return queryTemplateField(fieldMap, jsonString);
        }
        return map;
    }

    /**
     * 查询模板字段信息列表
     *
     * @param templateId
     * @param entityTemplate
     * @return
     */
    public static Map<String, EntityField> queryTemplateField(Long templateId, String entityTemplate) {
        // Same as queryTemplateField(Long) but loads the template from the given entity name
        // rather than bdtaxr_template_main.
        Map<String, EntityField> map = new HashMap<>(16);
        DynamicObject templateObject
                = BusinessDataServiceHelper.loadSingleFromCache(templateId, entityTemplate);
        if (templateObject != null) {
            DynamicObject typeObject = (DynamicObject) templateObject.get("type");
            String type = typeObject.getString("id");
            Map<String, EntityField> fieldMap = new HashMap<>(16);
            Map<String, String> listTab = TemplateUtils.queryEntityByTypeId(type);
            for (Map.Entry<String, String> entity : listTab.entrySet()) {
                fieldMap.putAll(TemplateUtils.getEntityFieldMapForAllImportCheck(entity.getKey(), "#", null));
            }
            String jsonString = templateObject.getString("content_tag");
            return queryTemplateField(fieldMap, jsonString);
        }
        return map;
    }

    /**
     * 查询模板字段信息列表
     *
     * @return
     */
    public static Map<String, EntityField> queryTemplateField(Map<String, EntityField> fieldMap, String jsonString) {
        // Matches every cell of each visible, non-excluded sheet to a field and returns them keyed
        // "sheetName#row#col" in sheet and cell order; cells whose text is not a known field key
        // are left out.
        Map<String, EntityField> map = new LinkedHashMap<>(16);
        LinkedHashMap<String, LinkedHashMap> jsonMap
                = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
        Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashMap> entry = iterator.next();
            // Skips the roster sheet and any sheet flagged invisible in the JSON.
            if (null != entry
                    && !isContainsExcludeSheet(entry)
                    && !SpreadUtils.isSheetInvisible(entry)) {
                String sheetName = (String) entry.getValue().get("name");

                Map<String, List<Cell>> dataMap
                        = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)), new ArrayList<String>());
                for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {
                    for (Cell cell : data.getValue()) {
                        String text = cell.getText();

                        // Bare field text is wrapped so it matches fieldMap keys, e.g.
                        // "tcvat_a#1#b" becomes "${tcvat_a#1#b}"; empty text stays as it is.
                        if (StringUtils.isNotEmpty(text) && !text.startsWith("${")) {
                            // 补全为 ${} 格式用于查字段
                            text = "${" + text + "}";
                        }
                        // 带百分号的字段去掉末尾的%, eg: ${tcveb_nsrxx_gqte#1#gqbl}% => ${tcveb_nsrxx_gqte#1#gqbl}
                        if (null != text && text.endsWith("}%")) {
                            text = text.substring(0, text.length() - 1);
                        }
                        EntityField entityField = fieldMap.get(text);

                        if (entityField != null) {
                            // The EntityField objects come from the caller's fieldMap and are
                            // changed in place, so the formatter of the last matching cell sticks
                            // to that shared object.
                            if (cell.getStyle() != null) {
                                entityField.setExcelFormatter(cell.getStyle().getFormatter());
                            }
                            // 以 页签名#行#列 作为唯一键
                            map.put(sheetName + "#" + cell.getRow() + "#" + cell.getCol(), entityField);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 判断是否为需排除的页签（名册信息表）
     *
     * @param entry
     * @return
     */
    private static boolean isContainsExcludeSheet(Map.Entry<String, LinkedHashMap> entry) {
        // Compares the entry's map key, not its "name" value, with the localized roster sheet
        // name, so the result depends on the current language resource.
        boolean check = false;
        if (null != entry) {
            Set<String> set = new HashSet<>();
            set.add(ResManager.loadKDString("名册信息表", "TemplateShowUtils_0", "taxc-bdtaxr-common", new Object[0]));
            check = set.contains(entry.getKey());
        }
        return check;
    }

    public static String buildSbbHtml(List<Sheet> listSheet,
                                      Map<String, EntityField> fieldMap,
                                      Map<String, FormulaVo> cellTypeMap,
                                      String showType,
                                      String pageId) {
        // Shortcut that shows the risk-warning box and the remark links and uses no dynamic-row
        // data.
        return buildSbbHtml(listSheet, fieldMap, cellTypeMap, showType, pageId, true, true, Collections.emptyList(),
                null);
    }

    /**
     * 构建申报表html
     *
     * @param listSheet           所有页签
     * @param fieldMap            模板上所有的字段
     * @param cellTypeMap         特殊格式配置
     * @param showType            是否可编辑
     * @param pageId              页面id
     * @param needWarn            是否需要显示风险预警信息
     * @param needRemark          是否需要显示修改备注信息
     * @param floatBasePointList  浮动基点列表
     * @param dynamicRowModelList 动态行数据
     * @return 生成后的html
     */
    public static String buildSbbHtml(List<Sheet> listSheet,
                                      Map<String, EntityField> fieldMap,
                                      Map<String, FormulaVo> cellTypeMap,
                                      String showType,
                                      String pageId,
                                      boolean needWarn,
                                      boolean needRemark,
                                      List<BasePointInfo> floatBasePointList, List<DynamicRowModel> dynamicRowModelList) {
        // Wraps all sheets in one container; the tab strip is only emitted when there is more than
        // one sheet, and its first tab gets the "tab-active" class.
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"taxDeclaration\">");
        sb.append("<div class=\"declareTable\">");
        if (needWarn){
            // 预警弹窗布局
            sb.append(buildRiskEarlyWarning(pageId));
        }
        // 页签显示
        String style = "margin-top: 20px;";
        // Tab ids combine pageId and sheet id so several pages rendered into one document get
        // distinct element ids.
        if (listSheet.size() > 1) {
            sb.append("<div class=\"_3kovUH3b\">");
            sb.append("  <div style=\"border-bottom:1px solid rgba(227, 227, 227, 0.9)\" class=\"_14gRBkXY\">");
            sb.append("    <div class=\"_9IbcKm6A\">");
            sb.append("      <div style=\"display: flex\" class=\"_2jmOZxVo\">");
            for (int i = 0; listSheet.size() > 1 && i < listSheet.size(); i++) {
                Sheet sheet = listSheet.get(i);
                sb.append("<div style=\"display: flex;height: 24px;align-items: center;cursor: pointer;\" class=\"_39ZryrqT tab-item-hover tab-item-content theme ").append(i == 0 ? "tab-active" : "").append("\" ");
                sb.append(" id=\"tab-item-content").append(pageId).append(sheet.getId()).append('"');
                sb.append(" pageid=\"").append(pageId).append('"');
                sb.append(" tabid=\"").append(sheet.getId()).append("\">");
                sb.append("<span style=\"padding:0 12px;white-space: nowrap\" class=\"_11249s7w\">").append(sheet.getName()).append("<span class=\"riskCircle\"></span></span>");
                sb.append("</div>");
            }
            sb.append("      </div>");
            sb.append("    </div>");
            sb.append("  </div>");
            sb.append("  <ul class=\"_2hLXwAlh\"/>");
            sb.append("</div>");
            style = "margin-top: 10px;";
        }
        sb.append("<div class=\"tcvat-content\" style=\"height: calc(100% - 20px);").append(style).append('"')
                .append(" pageid=\"").append(pageId).append("\">");
        // Only the first sheet's table is visible at load; the rest are rendered with
        // display:none, for tab switching to reveal.
        boolean show = true;
        // 只显示第一个页签
        for (Sheet sheet : listSheet) {
            sb.append(getTableHtml(sheet, show, fieldMap, cellTypeMap, showType, pageId, needRemark, dynamicRowModelList));
            show = false;
        }
        sb.append("</div>");
        // 结束标识, 最外层div
        sb.append("</div>");
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * 生成模板
     *
     * @param buildType
     * @param templateId
     * @param jsonString
     * @param hideSheets
     * @param fieldMap
     * @param file
     * @param formulaVoMap
     * @param valMap
     * @param dynRowList
     * @return
     */
    public static String buildExcel(String buildType,
                                    Long templateId,
                                    String jsonString,
                                    List<String> hideSheets,
                                    Map<String, EntityField> fieldMap,
                                    File file,
                                    Map<String, FormulaVo> formulaVoMap,
                                    Map<String, String> valMap,
                                    List<String> dynRowList) {
        // Does nothing and returns "" when the target file already exists. Otherwise it lays out
        // sheets by their "index" value, writes rows and merges, adds the hidden id sheet, saves
        // the file, then uploads it. It returns the upload path, or "" when any step of saving or
        // uploading throws, since the exception is only logged.
        String filePath = "";
        // Both the returned path and the return of "" on an existing file are worth knowing:
        // callers that only need the local file rely on its name, not this value.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            XSSFWorkbook wb = new XSSFWorkbook();
            XSSFCellStyle cellStyle = wb.createCellStyle();
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            XSSFColor color = new XSSFColor(Color.BLACK, null);
            cellStyle.setBottomBorderColor(color);
            cellStyle.setLeftBorderColor(color);
            cellStyle.setTopBorderColor(color);
            cellStyle.setRightBorderColor(color);

            LinkedHashMap<String, LinkedHashMap> jsonMap
                    = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
            Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
            // The TreeMap orders sheets by their numeric "index" property; sheets lacking it get
            // 0, and two sheets with the same index keep only the one met last.
            Map<Integer, Map.Entry<String, LinkedHashMap>> sheetMap = new TreeMap<>();
            JSONObject jsonObject = JSONObject.parseObject(jsonString);

            Map<String, XSSFCellStyle> cellStyleMap = new HashMap<>(16);
            while (iterator.hasNext()) {
                Map.Entry<String, LinkedHashMap> entry = iterator.next();
                if (null != entry
                        && !isContainsExcludeSheet(entry)
                        && !SpreadUtils.isSheetInvisible(entry, hideSheets)) {
                    // hideSheets are dropped here, in addition to sheets marked invisible in the
                    // JSON and the roster sheet.
                    sheetMap.put(Integer.valueOf(entry.getValue().getOrDefault("index", "0").toString()), entry);
                }
            }

            // 合并单元格对应的导出行号
            List<Integer> rowList = new ArrayList<>();

            // Each sheet is created under its display name, and its cells are parsed with the
            // dynamic-row numbers so marker rows come back keyed "x#row".
            for (Map.Entry<Integer, Map.Entry<String, LinkedHashMap>> sheetEntry : sheetMap.entrySet()) {
                Map.Entry<String, LinkedHashMap> entry = sheetEntry.getValue();
                String name = (String) entry.getValue().get("name");
                XSSFSheet sheet = wb.createSheet(name);
                sheet.setDefaultColumnWidth(20);
                Map<String, List<Cell>> dataMap
                        = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(jsonObject), dynRowList);

                // 列宽
                List<Integer> colWidthList = SpreadUtils.parseColumns(entry, 30);

                // Each width from parseColumns is multiplied by 30, e.g. 100 becomes 3000 units.
                int index = 0;
                for (Integer width : colWidthList) {
                    // POI rejects column widths above 255 characters, which is 255 × 256 = 65280
                    // units, so larger values are clamped to that.
                    int w = width * 30;
                    if (w > 65280) {
                        sheet.setColumnWidth(index++, 65280);
                    } else {
                        sheet.setColumnWidth(index++, w);
                    }
                }

                // Filled by buildExport with template row to output rows, for the RESULT merge
                // step below.
                Map<Integer, List<Integer>> rowTemplateRowMap = new HashMap<>();

                // RESULT output may expand or drop rows, so it goes through buildExport; every
                // other build type writes each template row at its own index.
                if (BUILD_RESULT.equals(buildType)) {
                    buildExport(wb, sheet, dataMap, fieldMap, formulaVoMap, valMap, rowTemplateRowMap, cellStyleMap);
                } else {
                    // 创建表格
                    for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {

                        String dataRow = data.getKey();

                        int createRow;
                        // Row keys are either a plain number or "something#number" for dynamic
                        // rows; the part after the first '#' is the row index, e.g. "dyn#7" gives
                        // 7.
                        if (dataRow.contains("#")) {
                            createRow = Integer.parseInt(dataRow.substring(dataRow.indexOf('#') + 1));
                        } else {
                            createRow = Integer.parseInt(dataRow);
                        }
                        createSheetRow(wb, sheet, createRow, data, fieldMap, formulaVoMap, valMap, null, cellStyleMap);
                    }
                }

                // Spans are read straight from the sheet JSON at template coordinates, so for
                // RESULT they must be translated through rowTemplateRowMap.
                List<Cell> spanList = SpreadUtils.getSpanCell(entry);
                // 合并单元格, 结果导出(合并行数不同)
                if (BUILD_RESULT.equals(buildType)) {
                    for (Cell cell : spanList) {
                        // rowList is shared across spans and cleared per span, so it only ever
                        // holds the output rows of the current span.
                        rowList.clear();
                        int row = cell.getRow();
                        int rowCount = cell.getRowCount();

                        for (int i = 0; i < rowCount; i++) {
                            List<Integer> integers = rowTemplateRowMap.get(row + i);
                            if (integers != null) {
                                rowList.addAll(integers);
                            }
                        }

                        if (rowList.size() > 0) {
                            // A one-row span is repeated on every output row made from that
                            // template row. Example: a span on template row 5, columns 1-3, with
                            // output rows [8, 9, 10] becomes three merges: 8/1-3, 9/1-3 and
                            // 10/1-3.
                            Integer firstRow = rowList.get(0);
                            // 单行合并时, 每个导出行分别按列合并
                            if (rowCount == 1) {
                                for (Integer fr : rowList) {

                                    CellRangeAddress region = new CellRangeAddress(fr,
                                            fr,
                                            cell.getCol(),
                                            cell.getCol() + cell.getColCount() - 1);
                                    sheet.addMergedRegion(region);
                                }
                            } else {
                                // A multi-row span covers all output rows of its template rows as
                                // one block. Example: rows 3 and 4 map to [3] and [4, 5, 6], so
                                // the merge covers rows 3 to 6.
                                int lastRow = firstRow + rowList.size() - 1;

                                CellRangeAddress region = new CellRangeAddress(firstRow,
                                        lastRow,
                                        cell.getCol(),
                                        cell.getCol() + cell.getColCount() - 1);
                                sheet.addMergedRegion(region);
                            }
                        }
                    }
                }
                // 生成模板, 按模板原始行列合并
                else {
                    // Non-result builds keep the template layout, so spans merge at their original
                    // row and column ranges.
                    for (Cell cell : spanList) {
                        CellRangeAddress region = new CellRangeAddress(cell.getRow(),
                                cell.getRow() + cell.getRowCount() - 1,
                                cell.getCol(),
                                cell.getCol() + cell.getColCount() - 1);
                        sheet.addMergedRegion(region);
                    }
                }
            }
            // 隐藏表单保存模板主键
            createHiddenSheet(wb, templateId);
            // 生成excel
            FileItem fi = null;
            FileInputStream fileInputStream = null;
            // The workbook is written to disk first, then that file is reopened and uploaded under
            // "/template/" plus its name; setCreateNewFileWhenExists asks the file service to
            // store a new file when that path is taken.
            try {
                // try-with-resources closes the output stream before the file is reopened for
                // upload.
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    wb.write(fout);
                }
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                String path = File.separator + "template" + File.separator + file.getName();
                fileInputStream = new FileInputStream(file);
                fi = new FileItem(file.getName(), path, fileInputStream);
                fi.setCreateNewFileWhenExists(true);
                // filePath stays "" if any step throws, since the exception is only logged; the
                // local file may still exist in that case.
                filePath = fileService.upload(fi);
            } catch (Exception e) {
                LOGGER.error("生成模板文件失败", e);
            }finally {
                if (null != fi){
                    try {
                        fi.close();
                    } catch (Exception e) {
                        LOGGER.error("close文件失败", e);
                    }
                }

                if (null != fileInputStream){
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {
                        LOGGER.error("fileInputStream close文件失败", e);
                    }
                }
            }
        }
        // Returns the service path, not the local name.
        return filePath;
    }

    /**
     * 隐藏表单保存模板主键-xlsx
     *
     * @param wb
     * @param templateId
     */
    private static void createHiddenSheet(XSSFWorkbook wb, Long templateId) {
        // Called after all content sheets, so this sheet is always last; setSheetHidden hides it
        // from users while keeping the template id readable on re-import.
        XSSFSheet sheet = wb.createSheet(HIDDEN_SHEET_NAME);
        sheet.setDefaultColumnWidth(20);
        // 向表里塞值
        XSSFRow row = sheet.createRow(0);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue(templateId.toString());
        wb.setSheetHidden(wb.getSheetIndex(HIDDEN_SHEET_NAME), true);
    }

    /**
     * Writes RESULT rows. Normal template rows are written once; a dynamic row is repeated for
     * each consecutive row number found in valMap. Output rows are packed: writing starts at the
     * first template row's index, and each written row takes the next index, so a dynamic row with
     * no data shifts all later rows up. Every output row is recorded in rowTemplateRowMap under
     * its template row.
     */
    private static void buildExport(XSSFWorkbook wb,
                                    XSSFSheet sheet,
                                    Map<String, List<Cell>> dataMap,
                                    Map<String, EntityField> fieldMap,
                                    Map<String, FormulaVo> formulaVoMap,
                                    Map<String, String> valMap,
                                    Map<Integer, List<Integer>> rowTemplateRowMap,
                                    Map<String, XSSFCellStyle> cellStyleMap) {

        // #和_的问题
        String oldSplitStr = "_";
        // The separator is detected from the first key valMap yields: "#" unless that key lacks
        // "#", in which case "_" is assumed for all keys.
        String newSplitStr = "#";
        String splitStr = newSplitStr;
        Set<String> rowSet = new HashSet<>(0);
        if (valMap != null && !valMap.isEmpty()) {
            for (String k : valMap.keySet()) {
                if (!k.contains(newSplitStr)) {
                    splitStr = oldSplitStr;
                }
                break;
            }
            // A final copy for use in the lambda; rowSet keeps each key up to its last separator,
            // e.g. "tcret_ccxws_zb_hb#1#jmse" gives "tcret_ccxws_zb_hb#1", so a row is present
            // when any of its fields has a value.
            String splitStr1 = splitStr;

            // 取每一行的标记：eg，tcret_ccxws_zb_hb#1
            rowSet = valMap.keySet().stream().map(s -> s.substring(0, s.lastIndexOf(splitStr1))).collect(Collectors.toSet());
        }

        // 默认第一行
        int index = -1;
        // 循环页签的行(判断一行是否是动态行,是的话根据数据中存在的行数循环生成行)
        for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {
            // Rows are handled in the order dataMap yields its keys, and that order decides the
            // output layout.
            String dataRow = data.getKey();

            boolean isDynRow = false;
            int createRow;
            // A "#" in the row key marks a dynamic row; the number after it is the template row,
            // used only for the merge mapping.
            if (dataRow.contains(newSplitStr)) {
                createRow = Integer.parseInt(dataRow.substring(dataRow.indexOf('#') + 1));
                isDynRow = true;
            } else {
                createRow = Integer.parseInt(dataRow);
            }
            // The first row's template index becomes the start of output, so rows above the data
            // (title area) keep their positions.
            if (index == -1) {
                index = createRow;
            }
            if (isDynRow) {
                // 最后一个单元格为动态行标记, eg: dynRow#tcp_ya_task_dt_elm#1
                List<Cell> cells = data.getValue();
                // The marker cell is assumed to be the row's last cell, as the template places it
                // there.
                Cell cell = cells.get(cells.size() - 1);
                String text = cell.getText();
                // Everything after the first '#', e.g. "dynRow#tcp_ya_task_dt_elm#1" gives
                // "tcp_ya_task_dt_elm#1".
                String dynRowNo = text.substring(text.indexOf('#') + 1);

                if (StringUtils.isNotBlank(dynRowNo)) {
                    // split[0] is the row's key prefix and split[1] its first row number; in "_"
                    // mode the probe becomes e.g. "tcp_ya_task_dt_elm_1".
                    String[] split = dynRowNo.split("#");
                    int ewblxh = Integer.parseInt(split[1]);
                    String dynRowId = split[0] + splitStr + ewblxh;
                    // Stops at the first missing number, so rows 1, 2 and 4 produce only two
                    // output rows; a row with no data at all produces none and is absent from
                    // rowTemplateRowMap.
                    while (rowSet.contains(dynRowId)) {
                        createSheetRow(wb, sheet, index, data, fieldMap, formulaVoMap, valMap, ewblxh, cellStyleMap);

                        // Several output rows can map to one template row; merges later read these
                        // lists.
                        List<Integer> integers = rowTemplateRowMap.computeIfAbsent(createRow, (key) -> new ArrayList<>());
                        integers.add(index);

                        index++;
                        ewblxh++;
                        dynRowId = split[0] + splitStr + ewblxh;
                    }
                }
            } else {
                // Non-dynamic rows are written once at the next free index, with no row number
                // passed.
                createSheetRow(wb, sheet, index, data, fieldMap, formulaVoMap, valMap, null, cellStyleMap);

                List<Integer> integers = rowTemplateRowMap.computeIfAbsent(createRow, (key) -> new ArrayList<>());
                integers.add(index);
                index++;
            }

        }
    }

    /**
     * Writes one output row. Each cell text is trimmed, stripped of a trailing "%" and of "${ }",
     * then looked up as a field key; for dynamic rows the key's middle part is replaced by the
     * current row number. Field cells get a cached style, a value from valMap, and, for list-type
     * formats, an Excel drop-down. Non-field cells get their literal text.
     */
    private static void createSheetRow(XSSFWorkbook wb,
                                       XSSFSheet sheet,
                                       int index,
                                       Map.Entry<String, List<Cell>> data,
                                       Map<String, EntityField> fieldMap,
                                       Map<String, FormulaVo> formulaVoMap,
                                       Map<String, String> valMap,
                                       Integer ewblxh, Map<String, XSSFCellStyle> cellStyleMap) {

        // #和_的问题
        String oldSplitStr = "_";
        String newSplitStr = "#";

        // createRow replaces any existing row at that index, so buildExport's packed indexes must
        // not collide.
        XSSFRow row = sheet.createRow(index);

        XSSFCreationHelper creationHelper = wb.getCreationHelper();
        for (Cell cell : data.getValue()) {
            XSSFCell hSSFCell = row.createCell(cell.getCol());
            String text = cell.getText();

            if (StringUtils.isNotBlank(text)) {
                // Trimming comes first so a trailing "%" followed by spaces is still caught.
                text = text.trim();
            }

            // text=${tcret_sc_xekjqyfp#1#kjdm%}，应该去掉百分比，否则在取表样的dataMap时无法取值
            if (StringUtils.isNotEmpty(text) && text.endsWith("%")) {
                // The "%" suffix is display-only; removing it lets "${a#1#b%}" and "${a#1#b}%"
                // both match key "a#1#b" once "${" and "}" are removed.
                text = text.substring(0, text.length() - 1);
            }

            // 过滤动态行标记
            if (StringUtils.isNotBlank(text) && text.startsWith(DYN_ROW_NO_PRE)) {
                // The marker cell only drives expansion in buildExport and is never written.
                continue;
            }

            EntityField field = null;
            String cellKey = text;
            String cellKeyOld = text;
            // Only text wrapped exactly as "${...}" is treated as a field key; cellKeyOld keeps
            // the template's own key for the format fallback.
            if (StringUtils.isNotEmpty(text) && text.startsWith("${") && text.endsWith("}")) {
                // 是常规字段
                cellKey = text.replace("${", "").replace("}", "");
                cellKeyOld = cellKey;
            }
            String[] cellKeys = null;
            // Only when a row number is given: the middle part becomes that number, e.g. "a#1#f"
            // with ewblxh 3 becomes "a#3#f"; for keys with more parts only the first and last are
            // kept.
            if (StringUtils.isNotEmpty(text) && cellKey.contains(newSplitStr) && ewblxh != null) {
                cellKeys = cellKey.split(newSplitStr);
                cellKey = cellKeys[0] + newSplitStr + ewblxh + newSplitStr + cellKeys[cellKeys.length - 1];
            }

            /**
             * 获取 EntityField 对象
             */
            if (fieldMap != null && !fieldMap.isEmpty()) {
                field = fieldMap.get(cellKey);
            }
            // fieldMap holds the template's row-1 fields, so row 3 falls back to "a#1#f" for its
            // metadata.
            if (field == null && ewblxh != null && fieldMap != null && cellKeys != null) {
                String newKey = cellKeys[0] + newSplitStr + "1" + newSplitStr + cellKeys[cellKeys.length - 1];
                field = fieldMap.get(newKey);
            }

            // 注释
            setComment(sheet, creationHelper, hSSFCell, cell.getComment());

            XSSFCellStyle xssfCellStyle = null;

            /**
             * 字段单元格样式按 实体#字段 缓存复用
             */
            if (field != null) {
                // Styles are cached per entity#field so one field's repeated cells share a single
                // style, which bounds the workbook's style count; the first cell's template style
                // is the one every later cell of that field reuses.
                String colkey = field.getEntityId() + "#" + field.getFieldId();
                if (cellStyleMap != null) {
                    xssfCellStyle = cellStyleMap.get(colkey);
                }
                if (xssfCellStyle == null) {
                    xssfCellStyle = getCellStyle(wb, field, cell.getStyle());
                    cellStyleMap.put(colkey, xssfCellStyle);
                }
            } else {
                // Cells without a field get a fresh style each time, built from their own template
                // style.
                xssfCellStyle = getCellStyle(wb, field, cell.getStyle());
            }
            hSSFCell.setCellStyle(xssfCellStyle);
            // Text or label cells keep their cleaned template text and skip value lookup.
            if (field == null) {
                hSSFCell.setCellValue(text);
                continue;
            }

            // 获取 FormulaVo 对象
            FormulaVo formulaVo = null;
            if (formulaVoMap != null && !formulaVoMap.isEmpty()) {
                formulaVo = formulaVoMap.get(cellKey);
            }
            // Formats are keyed by the template key, so dynamic rows fall back to the unmodified
            // key, e.g. "a#1#f" for row 3.
            if (formulaVo == null && ewblxh != null && formulaVoMap != null && cellKeys != null) {
                String newKey = cellKeyOld;
                formulaVo = formulaVoMap.get(newKey);
            }

            String getValueKey = cellKey;
            // Switches the lookup key to "_" form when the first valMap key has no "#", e.g.
            // "a#3#f" becomes "a_3_f"; a missing value yields "".
            if (valMap != null && !valMap.isEmpty()) {
                for (String k : valMap.keySet()) {
                    if (!k.contains(newSplitStr)) {
                        // 如果是 _
                        getValueKey = getValueKey.replace(newSplitStr, oldSplitStr);
                    }
                    break;
                }
                text = valMap.getOrDefault(getValueKey, "");
            }
            // The raw stored value is kept before any translation to display text, for the
            // multi-select handling below.
            String cobovalue = text;

            // 下拉 常规多选/单选/高基
            if (formulaVo != null && ("2".equals(formulaVo.getCellType()) ||
                    "3".equals(formulaVo.getCellType()) ||
                    "4".equals(formulaVo.getCellType()))) {
                // Cell types 2, 3 and 4 are drop-down style formats; the stored code is translated
                // to its label, e.g. config [{"val":"1","text":"Yes"}] turns "1" into "Yes", and
                // unknown codes become "".
                Map<String, String> stringStringMap = parseCellType(formulaVo.getFormulaName());
                text = stringStringMap.getOrDefault(text, "");

                // Excel limits an inline list to 255 characters, so once the joined labels exceed
                // 200 characters the list is placed on a hidden sheet and referenced by range.
                if (stringStringMap.values().stream().collect(Collectors.joining()).length() > 200) {
                    // 字符长度限制，超过255报错
                    setDropDownBox(wb, sheet.getSheetName(), stringStringMap.values().toArray(new String[0]), cell.getRow(),
                            cell.getRow(), cell.getCol(), cell.getCol());
                } else {
                    // 设置下拉框数据
                    CellRangeAddressList regions = new CellRangeAddressList(cell.getRow(), cell.getRow(), cell.getCol(),
                            cell.getCol());
                    // 生成下拉框内容
                    DataValidationHelper helper = sheet.getDataValidationHelper();
                    // Explicit list validation applies to the cell's template coordinates
                    // (cell.getRow()), not to the packed output row index.
                    DataValidationConstraint constraint = helper.createExplicitListConstraint(
                            stringStringMap.values().toArray(new String[0]));

                    // 绑定下拉框和作用区域
                    DataValidation validation = helper.createValidation(constraint, regions);
                    sheet.addValidationData(validation);
                }
            }
            // 多选
            if ("Combo".equals(field.getFieldType())) {
                // Stored multi-select values are comma separated; wrapping each in brackets makes
                // matching exact, e.g. "1,12" becomes "[1],[12]", so item "2" does not match
                // inside "12".
                String v = "[" + cobovalue.replaceAll(",", "],[") + "]";
                List<String> itemList = new ArrayList<>();
                for (ValueMapItem item : field.getComboItems()) {
                    if (v.contains("[" + item.getValue() + "]")) {
                        itemList.add(item.getName().getLocaleValue());
                    }
                }
                text = String.join(",", itemList);
            }
            // 5 基础资料
            else if ((null != formulaVo
                    && "5".equals(formulaVo.getCellType())
                    && "Basedata".equals(field.getFieldType()))
                    || (null != formulaVo
                    && "Unit".equals(field.getFieldType()))) {
                // Base data and unit values prefer a precomputed "<key>_text" entry in valMap;
                // without one, the record is queried by id to build its display text.
                String dataBaseKey = getValueKey + "_text";
                if (valMap != null && !valMap.isEmpty()) {
                    if (valMap.containsKey(dataBaseKey)) {
                        text = valMap.getOrDefault(dataBaseKey, "");
                    } else {
                        // Guard for the Unit branch, which can be reached only with a format
                        // config.
                        if (formulaVo == null) {
                            continue;
                        }
                        Map<String, String> itemMap = parseCellType(formulaVo.getFormulaName());
                        if (itemMap != null) {
                            Map.Entry<String, String> cellTypeEntry
                                    = itemMap.entrySet().iterator().next();
                            String key = cellTypeEntry.getKey();
                            // The first config entry gives the entity to query (key) and the
                            // display pattern (value), whose {field} names plus id become the
                            // select list.
                            List<String> selectFieldList = parseBaseDataFieldList(cellTypeEntry.getValue());
                            // Non-numeric stored values query id 0, and getDisplayText then turns
                            // a null result into "".
                            DynamicObject object = QueryServiceHelper.queryOne(key, String.join(",", selectFieldList),
                                    new QFilter[]{new QFilter("id", "=", StringUtils.isNumeric(text) ? Long.parseLong(text) : 0L)});
                            text = getDisplayText(cellTypeEntry.getValue(), object);
                        }
                    }
                }
            }
            hSSFCell.setCellValue(text);
        }
    }

    /**
     * 设置单元格的注释
     */
    private static void setComment(org.apache.poi.ss.usermodel.Sheet sheet, CreationHelper creationHelper,
                                   org.apache.poi.ss.usermodel.Cell excelCell, String comment) {
        // Blank comments add nothing; otherwise the comment box is anchored from the cell to
        // COMMENT_OFF columns right and rows down, e.g. a cell at C5 (col 2, row 4) gives a box
        // from col 2, row 4 to col 5, row 7.
        if (StringUtil.isNotBlank(comment)) {
            ClientAnchor clientAnchor = creationHelper.createClientAnchor();
            //设置注释内容所在的位置坐标
            clientAnchor.setCol1(excelCell.getColumnIndex());
            clientAnchor.setRow1(excelCell.getRowIndex());
            clientAnchor.setCol2(excelCell.getColumnIndex() + COMMENT_OFF);
            clientAnchor.setRow2(excelCell.getRowIndex() + COMMENT_OFF);
            // The comment is created on the sheet's drawing and then attached to the cell, so the
            // cell is what shows the note.
            Comment cellComment = sheet.createDrawingPatriarch().createCellComment(clientAnchor);
            //设置注释内容
            cellComment.setString(creationHelper.createRichTextString(comment));
            excelCell.setCellComment(cellComment);
        }
    }

    /**
     * Binds list validation on sheet typeName to values kept in column A of a sheet named
     * "hiddenSheet". Null or empty values return at once.
     */
    public static void setDropDownBox(XSSFWorkbook wb, String typeName, String[] values, Integer firstRow, Integer lastRow, Integer firstCol, Integer lastCol) {

        // 获取 sheet 页签数量
        int sheetTotal = wb.getNumberOfSheets();
        if (values == null || values.length == 0) {
            return;
        }

        String hiddenSheetName = "hiddenSheet";

        // 隐藏工作表
        XSSFSheet hiddenSheet = wb.getSheet(hiddenSheetName);
        // The values are only written when the hidden sheet is created; when it already exists its
        // column A is left as is, so every range bound through this method reads the values from
        // that first call.
        if (hiddenSheet == null) {
            hiddenSheet = wb.createSheet(hiddenSheetName);
            for (int i = 0; i < values.length; i++) {
                XSSFRow row = hiddenSheet.createRow(i);
                XSSFCell cell = row.createCell(0);
                cell.setCellValue(values[i]);
            }
            // The sheet count was taken before creation, so it equals the new sheet's index.
            wb.setSheetHidden(sheetTotal, true);
        }


        // The reference spans rows 1 to 65535 of column A, so the list covers however many values
        // were written.
        String strFormula = hiddenSheetName + "!$A$1:$A$65535";

        XSSFDataValidationConstraint constraint = new XSSFDataValidationConstraint(DataValidationConstraint.ValidationType.LIST, strFormula);
        CellRangeAddressList regions = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
        DataValidationHelper help = new XSSFDataValidationHelper(hiddenSheet);

        DataValidation validation = help.createValidation(constraint, regions);

        // typeName must name an existing sheet in wb, since the validation is added to it
        // directly.
        XSSFSheet sheet1 = wb.getSheet(typeName);
        sheet1.addValidationData(validation);
    }

    /**
     * 风险预警拼接
     *
     * @param pageId
     * @return
     */
    private static String buildRiskEarlyWarning(String pageId) {
        // Emits {{ }} template expressions (riskwarningSize, an each loop over riskwarning)
        // instead of values, so counts and items are filled in on the page; the open, close and
        // list item ids embed pageId to stay distinct per page.
        StringBuilder sb = new StringBuilder();
        sb.append("<div id=\"warn_open_"+pageId+ "\" class=\"{{riskwarningSize==0?\"taxRiskWarningImgNo\":\"taxRiskWarningImg\"}}\" style=\"height:26px;width:26px;top:10px;\"></div>")
                .append("<div class=\"riskWarning\" style=\"display:none;\" id=\"taxDeclarationWarn_"+pageId+"\">")
                .append("<div style=\"background:white;position: relative;\" class=\"riskTitle {{riskwarningSize==0?\"norisk\":\"\"}}\"><div class=\"titleContent\" style=\" padding-left: 20px\">")
                .append(ResManager.loadKDString("风险预警事项（{{riskwarningSize}}）", "TemplateShowUtils_1", "taxc-bdtaxr-common", new Object[0]))
                .append("<span id=\"warn_close_"+pageId+"\" class=\"taxRiskWarningClose\" style=\"float: right;width: 40px;height:40px;\"></span></div></div>")
                .append("<ul class=\"riskContent {{riskwarningSize==0?\"contentno\":\"\"}}\">")
                .append("<div class=\"contentimg\"></div>")
                .append("<div class=\"{{riskwarningSize==0?\"contentnotext\":\"contenthave\"}}\">")
                .append(ResManager.loadKDString("优秀！暂无风险预警～", "TemplateShowUtils_2", "taxc-bdtaxr-common", new Object[0])).append("</div>")
                .append("{{each riskwarning as risk}}")
                .append("<li id=\"riskItem").append(pageId).append("{{$index}}\">")
                .append("<div class=\"contentTitle\" riskjump={{risk.jump}}>{{risk.title}}</div>")
                .append("<div class=\"content\">{{risk.content}}</div><span class=\"items\">{{risk.items}}</span>")
                .append("</li>")
                .append("{{/each}}")
                .append("</ul>");
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * 构建页签html
     *
     * @param sheet               页签对象
     * @param show                是否显示
     * @param fieldMap            所有字段
     * @param cellTypeMap         特殊格式
     * @param showType            编辑/只读
     * @param pageId              页面id
     * @param needRemark          是否需要修改备注
     * @param dynamicRowModelList 动态行数据
     * @return 页签数据
     */
    private static String getTableHtml(Sheet sheet,
                                       boolean show,
                                       Map<String, EntityField> fieldMap,
                                       Map<String, FormulaVo> cellTypeMap,
                                       String showType,
                                       String pageId,
                                       boolean needRemark,
                                       List<DynamicRowModel> dynamicRowModelList) {
        // Builds one sheet's table: a hidden header row fixes the column widths, then each
        // template row is either repeated per dynamic-row record or rendered once; an empty sheet
        // yields "".
        StringBuilder sb = new StringBuilder();
        List<List<Cell>> rowList = sheet.getRowList();
        if (rowList.isEmpty()) {
            return sb.toString();
        }
        int maxWidth = 1500;
        // Only positive widths count: sumWidth adds them and count counts them.
        int sumWidth = sheet.getColWidthList().stream()
                .filter(a -> a > 0)
                .mapToInt(Integer::intValue).sum();
        int count = (int) sheet.getColWidthList().stream()
                .filter(a -> a > 0).count();

        int defaultWidth = -1;
        if (sheet.getColNum() > count) {
            // Columns without a width share the rest of 1500 pixels. Example: widths [200, 300, 0]
            // with 5 columns give sum 500, count 2 and default (1500 − 500) / 3 = 333 for columns
            // 3 and 4.
            defaultWidth = (maxWidth - sumWidth) / (sheet.getColNum() - count);
        } else {
            // When every column has a width, the table width is their sum and defaultWidth stays
            // −1.
            maxWidth = sumWidth;
        }
        sb.append("<table id=\"sbb_tab").append(pageId).append(sheet.getId()).append("\" ");
        sb.append(" pageid=\"").append(pageId).append('"');
        sb.append(" style=\"table-layout:fixed;width=").append(maxWidth).append("px;");
        if (!show) {
            sb.append("display:none;");
        }
        sb.append("\">");
        // The invisible header row exists only to size columns under table-layout:fixed.
        sb.append("<thead><tr style=\"visibility: hidden;\" mce_style=\"display:none\">");
        for (int i = 0; i < sheet.getColNum(); i++) {
            Integer width = defaultWidth;
            // Columns past the end of the width list use the default; a listed width of 0 or less
            // emits no width style.
            if (sheet.getColWidthList().size() >= i + 1) {
                width = sheet.getColWidthList().get(i);
            }
            sb.append("<th");
            if (width > 0) {
                sb.append("  style=\"width: ").append(width).append("px;\"");
            }
            sb.append('>');
            sb.append("<div style=\"width:").append(width).append("px;height:1px;\">&nbsp;</div>");
            sb.append("</th>");
        }
        sb.append("</tr></thead>");
        for (int i = 0; i < rowList.size(); i++) {
            List<Cell> cellList = rowList.get(i);

            // 如果是动态行,这里动态生成每一行
            DynamicRowModel dynamicRow = getDynRowData(cellList, dynamicRowModelList);
            // A matched dynamic row with records renders one row per record; with no records the
            // template row is left out entirely.
            if (null != dynamicRow) {
                List<Map<String,String>> dynRowData = dynamicRow.getRowList();
                if (!CollectionUtils.isEmpty(dynRowData)){
                    for (int j = 0; j < dynRowData.size(); j++) {
                        Map<String,String> map = dynRowData.get(j);
                        // Row numbers continue from the model's start row, e.g. start row 4 gives
                        // rows 4, 5 and 6 for three records.
                        sb.append(getDynRowHtml(sheet,fieldMap,map,showType,cellList,needRemark,cellTypeMap,j+dynamicRow.getStartRow()));
                    }
                }

            }else {
                sb.append(getRowHtml(sheet, fieldMap, cellTypeMap, showType, cellList, needRemark));
            }
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Returns the first model whose dynRowNo occurs as a substring in any non-blank cell text,
     * checking cells in order; null when nothing matches or the list is null.
     */
    private static DynamicRowModel getDynRowData(List<Cell> cellList,
                                                 List<DynamicRowModel> dynamicRowModelList){
        for (Cell cell:cellList) {
            if (StringUtils.isNotBlank(cell.getText()) && dynamicRowModelList != null){
                for (DynamicRowModel rowModel:dynamicRowModelList) {
                    if (cell.getText().contains(rowModel.getDynRowNo())){
                        return rowModel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Renders one expanded dynamic row; the same template cells are used for every record, with
     * rowIndex making the placeholders unique. The record map is passed on to the cell builder.
     */
    private static String getDynRowHtml(Sheet sheet, Map<String, EntityField> fieldMap, Map<String, String> map, String showType, List<Cell> cellList,
                                        boolean needRemark, Map<String, FormulaVo> cellTypeMap, long rowIndex) {
        StringBuilder sb = new StringBuilder();
        sb.append("<tr style=\"height:40px;");
        sb.append("\">");

        for (int i = 0; i < cellList.size(); i++) {
            Cell cell = cellList.get(i);
            StringUtil.getMatchContent(cell.getText());
            EntityField entityField = fieldMap.get(StringUtil.getMatchContent(cell.getText()));

            // Alignment codes 0, 1 and 2 map to left, center and right; other codes add no align
            // attribute.
            sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"');
            Style style = cell.getStyle();
            boolean locked = false;
            if (style != null) {
                if (style.gethAlign() != null) {
                    // Locked cells render as text even in edit mode, which the cell builder uses.
                    if (0 == style.gethAlign()) {
                        sb.append(" align=\"left\"");
                    }
                    if (1 == style.gethAlign()) {
                        sb.append(" align=\"center\"");
                    }
                    if (2 == style.gethAlign()) {
                        sb.append(" align=\"right\"");
                    }
                }
                if (style.getLocked() != null && style.getLocked()) {
                    locked = true;
                }
            }
            /**
             * 字段id和sheetid
             */
            if (entityField != null) {
                sb.append(" id=\"td_").append(entityField.getFieldId()).append('"');
                sb.append(" sheetid=\"").append(sheet.getId()).append('"');
            }
            sb.append('>');
            sb.append(getDynCellHtml(sheet.getId(), cell, fieldMap, cellTypeMap, showType, locked, needRemark, rowIndex,map));
            sb.append("</td>");
        }
        sb.append("</tr>");
        return sb.toString();
    }

    /**
     * Renders one template row. A single cell spanning every column is emitted alone, followed by
     * empty rows of the same height to fill its row span.
     */
    private static String getRowHtml(Sheet sheet, Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeMap, String showType,
                                     List<Cell> cellList, boolean needRemark) {
        StringBuilder sb = new StringBuilder();
        int colNum = sheet.getColNum();
        // Empty placeholder rows keep the table height right when the one full-width cell spans
        // several rows.
        if (cellList.size() == 1 && cellList.get(0).getColCount() == colNum) {
            Cell cell1 = cellList.get(0);
            sb.append("<tr style=\"height:40px;");
            sb.append("\">");
            createTd(sb, sheet, cell1, fieldMap, cellTypeMap, showType, needRemark);
            sb.append("</tr>");
            // Example: a full-width cell with rowspan 3 emits its own row plus 2 empty rows.
            int placeHolderRow = cell1.getRowCount() - 1;
            for (int i = 0; i < placeHolderRow; i++) {
                sb.append("<tr style=\"height:40px;\"></tr>");
            }
            return sb.toString();
        }

        sb.append("<tr style=\"height:40px;");

        sb.append("\">");

        for (Cell cell : cellList) {
            createTd(sb, sheet, cell, fieldMap, cellTypeMap, showType, needRemark);
        }
        sb.append("</tr>");
        return sb.toString();
    }

    /**
     * Looks up the field via StringUtil.getMatchContent of the cell text, adds colspan, rowspan,
     * alignment and field ids to the td, then delegates the inner HTML to getCellHtml.
     */
    public static void createTd(StringBuilder sb, Sheet sheet, Cell cell, Map<String, EntityField> fieldMap,
                                Map<String, FormulaVo> cellTypeMap, String showType, boolean needRemark) {
        EntityField entityField = fieldMap.get(StringUtil.getMatchContent(cell.getText()));

        sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"');
        Style style = cell.getStyle();
        boolean locked = false;
        if (style != null) {
            if (style.gethAlign() != null) {
                if (0 == style.gethAlign()) {
                    sb.append(" align=\"left\"");
                }
                if (1 == style.gethAlign()) {
                    sb.append(" align=\"center\"");
                }
                if (2 == style.gethAlign()) {
                    sb.append(" align=\"right\"");
                }
            }
            if (style.getLocked() != null && style.getLocked()) {
                locked = true;
            }
        }
        /**
         * 字段id和sheetid
         */
        if (entityField != null) {
            // The td id and sheetid attributes are added only for cells that resolve to a field.
            sb.append(" id=\"td_").append(entityField.getFieldId()).append('"');
            sb.append(" sheetid=\"").append(sheet.getId()).append('"');
        }
        sb.append('>');
        sb.append(getCellHtml(sheet.getId(), cell, fieldMap, cellTypeMap, showType, locked, needRemark));
        sb.append("</td>");
    }

    /**
     * Variant of getTableHtml that marks rows as dynamic and flags cells of dynamic entities.
     * Cells whose entity is in pointInfoMap get operate="add" on the first row-2 cell and
     * operate="addanddelete" on the first cell of any later row; row-1 cells and other entities
     * get plain tds.
     */
    private static String getDynamicTableHtml(Sheet sheet, boolean show, Map<String, EntityField> fieldMap,
                                              Map<String, FormulaVo> cellTypeMap, String showType, String pageId,
                                              boolean needRemark, Map<String, BasePointInfo> pointInfoMap) {
        StringBuilder sb = new StringBuilder();
        List<List<Cell>> rowList = sheet.getRowList();
        if (rowList.isEmpty()) {
            return sb.toString();
        }
        int maxWidth = 1500;
        int sumWidth = sheet.getColWidthList().stream()
                .filter(a -> a > 0)
                .mapToInt(Integer::intValue).sum();
        int count = (int) sheet.getColWidthList().stream()
                .filter(a -> a > 0).count();

        int defaultWidth = -1;
        if (sheet.getColNum() > count) {
            defaultWidth = (maxWidth - sumWidth) / (sheet.getColNum() - count);
        } else {
            maxWidth = sumWidth;
        }
        sb.append("<table id=\"sbb_tab").append(pageId).append(sheet.getId()).append("\" ");
        sb.append(" pageid=\"").append(pageId).append('"');
        sb.append(" style=\"table-layout:fixed;width=").append(maxWidth).append("px;");
        if (!show) {
            sb.append("display:none;");
        }
        sb.append("\">");
        sb.append("<thead><tr style=\"visibility: hidden;\" mce_style=\"display:none\">");
        for (int i = 0; i < sheet.getColNum(); i++) {
            Integer width = defaultWidth;
            if (sheet.getColWidthList().size() >= i + 1) {
                width = sheet.getColWidthList().get(i);
            }
            sb.append("<th");
            if (width > 0) {
                sb.append("  style=\"width: ").append(width).append("px;\"");
            }
            sb.append('>');
            sb.append("<div style=\"width:").append(width).append("px;height:1px;\">&nbsp;</div>");
            sb.append("</th>");
        }
        sb.append("</tr></thead>");
        for (List<Cell> cellList : rowList) {
            // Every row carries operation="dynamic" for the page to find.
            sb.append("<tr style=\"height:40px;\"");
            //动态识别标签
            sb.append("operation=\"").append("dynamic");
            sb.append("\">");
            boolean addFlag = false;
            boolean addAndDeleteFlag = false;
            for (Cell cell : cellList) {
                EntityField entityField = fieldMap.get(StringUtil.getMatchContent(cell.getText()));
                if (null == entityField) {
                    sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"');
                } else {
                    // The field key's second "#" part is read as the row number, e.g. "${a#2#f}"
                    // gives "2".
                    String fieldId = cell.getText().replace("${", "").replace("}", "");
                    String[] split = fieldId.split("#");
                    String rowIndex = split[1];
                    // The entity prefix (split[0]) decides whether the cell belongs to a dynamic
                    // block.
                    if (!(pointInfoMap.containsKey(split[0]))) {
                        // 非动态列
                        sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"');
                    } else {
                        if ("1".equals(rowIndex)) {
                            sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"');
                        } else if ("2".equals(rowIndex)) {
                            // addFlag limits the "add" marker to the first matching cell of a row.
                            if (!addFlag) {
                                sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"').append("\"operate=\"add\"");
                            } else {
                                sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"');
                            }
                            addFlag = true;
                        } else {
                            // addAndDeleteFlag does the same for rows numbered 3 and up.
                            if (!addAndDeleteFlag) {
                                sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"').append("\"operate=\"addanddelete\"");
                            } else {
                                sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount()).append('"');
                            }
                            addAndDeleteFlag = true;
                        }
                    }
                }
                Style style = cell.getStyle();
                boolean locked = false;
                if (style != null) {
                    if (style.gethAlign() != null) {
                        if (0 == style.gethAlign()) {
                            sb.append(" align=\"left\"");
                        }
                        if (1 == style.gethAlign()) {
                            sb.append(" align=\"center\"");
                        }
                        if (2 == style.gethAlign()) {
                            sb.append(" align=\"right\"");
                        }
                    }
                    if (style.getLocked() != null && style.getLocked()) {
                        locked = true;
                    }
                }
                /**
                 * 字段id和sheetid
                 */
                if (entityField != null) {
                    sb.append(" id=\"td_").append(entityField.getFieldId()).append('"');
                    sb.append(" sheetid=\"").append(sheet.getId()).append('"');
                }

                sb.append('>');
                sb.append(getCellHtml(sheet.getId(), cell, fieldMap, cellTypeMap, showType, locked, needRemark));
                sb.append("</td>");
            }
            sb.append("</tr>");
        }
        sb.append("</table>");
        return sb.toString();
    }

    /**
     * Like getCellHtml but for expanded dynamic rows: every ${key} in the text is replaced by its
     * widget, and element ids use "entity_row_field" built from rowIndex. All ${...} keys are
     * collected, without checking fieldMap.
     */
    private static String getDynCellHtml(String sheetId, Cell cell, Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeMap,
                                         String showType, boolean locked, boolean needRemark, long rowIndex, Map<String, String> map) {
        String text = cell.getText();
        if (StringUtils.isEmpty(text)) {
            return toNbsp(cell.getText());
        }
        List<String> fieldKeyList = new ArrayList<>();
        // Splitting on "${" and cutting at the first "}" extracts each key, e.g. "A ${x#1#y} B"
        // gives "x#1#y"; text without "${" returns as plain text through toNbsp.
        if (text.contains("${")) {
            String[] str = text.split("\\$\\{");
            for (String s : str) {
                int index = s.indexOf('}');
                if (index > 0) {
                    String key = s.substring(0, index);
                    fieldKeyList.add(key);
                }
            }
        }
        if (fieldKeyList.isEmpty()) {
            return toNbsp(cell.getText());
        }
        // Read-only unless showType is "edit", and locked cells are read-only even in edit mode.
        boolean readOnly = !"edit".equals(showType) || locked;
        Map<String, String> itemMap = new LinkedHashMap<>();

        for (String fieldKey : fieldKeyList) {
            StringBuilder sb = new StringBuilder();
            String[] ary = fieldKey.split("#");
            // Example: key "a#1#f" with rowIndex 4 becomes "a_4_f", so every expanded row binds
            // its own values.
            String newFieldKey = String.format("%s_%s_%s",ary[0],rowIndex,ary[ary.length-1]);

            EntityField entityField = fieldMap.get(fieldKey);
            if (!"edit".equals(showType)) {
                sb.append("<div class=\"tcvat-read-cell\" style=\"display:inline\" id=\"read_").append(newFieldKey).append("\">");
            }
            // Formats are keyed by the template key, so every expanded row shares the config of
            // its template cell.
            FormulaVo formulaVo = cellTypeMap.get(fieldKey);
            String celltype = "1";
            String title = "";
            if (formulaVo != null) {
                celltype = formulaVo.getCellType();
                try {
                    itemMap =  parseCellType(formulaVo.getFormulaName());
                } catch (Exception e) {
                    throw new RuntimeException(String.format(ResManager.loadKDString("%1$s单元格格式配置错误[%2$s]", "TemplateShowUtils_3", "taxc-bdtaxr-common", new Object[0]),formulaVo.getFormulaKey(),formulaVo.getFormulaName()),e);
                }

                // A non-blank format content adds a title bound to "<key>_title".
                if (!StringUtils.isEmpty(StringUtils.trimToEmpty(formulaVo.getContent()))) {
                    title = " title=\"{{" + newFieldKey + "_title}}\" ";
                }
            }
            // Type 1, the default when no format exists, renders text: a placeholder when
            // read-only, a text input in edit mode, or a div when locked.
            if ("1".equals(celltype)) {
                sb.append("<div class=\"tcvat-bor\" style=\"display:inline\" ").append(title).append('>');
                if (readOnly) {
                    sb.append("{{").append(newFieldKey).append("}}");
                } else {
                    if (locked) {
                        sb.append("<div style=\"width:100%;");
                        sb.append(" cellid=\"").append(newFieldKey).append("\" ");
                        sb.append(" sheetid=\"").append(sheetId).append("\" ");
                        sb.append(" >{{").append(newFieldKey).append("}}</div> ");
                    } else {
                        sb.append("<input type=\"text\" style=\"width:100%;\" ");
                        if ("Decimal".equals(entityField.getFieldType())) {
                            sb.append(" oninput =\"value=value.replace(/[^\\d.-]/g,'')\"");
                        }
                        sb.append(" cellid=\"").append(newFieldKey).append("\" ");
                        sb.append(" sheetid=\"").append(sheetId).append("\" ");
                        sb.append(" value=\"{{").append(newFieldKey).append("}}\" /> ");
                    }
                    if (needRemark) {
                        sb.append("<a href=\"javascript:void(0);\" class=\"remarkClass\" style=\"display:none\"");
                        sb.append(" cellid=\"").append(newFieldKey).append("\" id=\"remark_").append(newFieldKey).
                                append(ResManager.loadKDString("\">添加修改备注</a>", "TemplateShowUtils_4", "taxc-bdtaxr-common", new Object[0]));
                    }
                }
                sb.append("</div>");
            }
            // Type 5 renders base data as its "_text" value plus, in edit mode, a picker icon
            // carrying the entity and display pattern.
            if ("5".equals(celltype)) {
                sb.append("<div class=\"tcvat-base\" style=\"display:inline\" ").append(title);
                sb.append("style=\"width:100%;position: relative;\">");
                String baseId = null;
                String basetext = null;
                // With several config entries, the last one's entity and pattern are used.
                for (Map.Entry<String, String> item : itemMap.entrySet()) {
                    baseId = item.getKey();
                    basetext = item.getValue();
                }
                if (readOnly) {
                    sb.append("{{").append(newFieldKey).append("_text}}");
                } else {
                    sb.append(" <input class=\"tcvat-read-input-base\" type=\"text\" ");
                    sb.append(" cellid=\"").append(newFieldKey).append('"');
                    sb.append(" value=\"").append("{{").append(newFieldKey).append("_text}}").append('"');
                    sb.append(" />");
                    sb.append(" <i class=\"tcvat-icon-base\"");
                    sb.append(" cellid=\"").append(newFieldKey).append('"');
                    sb.append(" baseEntityId=\"").append(baseId).append('"');
                    sb.append(" displayProp=\"").append(basetext).append('"');
                    sb.append(" ></i>");
                }
                sb.append("</div>");
            }
            //添加新的超链接
            if ("6".equals(celltype)) {
                // Type 6 renders a link whose type and parameter come from the first config entry;
                // other type codes render only the read wrapper.
                sb.append("<div class=\"tcvat-href\"  style=\"display:inline\">").append(title);
                sb.append("<a href=\"javascript:void(0);\"");
                sb.append(" cellid=\"").append(newFieldKey).append("\" ");
                if (itemMap != null && itemMap.entrySet().iterator().hasNext()) {
                    Map.Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
                    sb.append(" hreftype=\"").append(cellTypeEntry.getKey()).append("\" ");
                    sb.append(" hrefpara='").append(cellTypeEntry.getValue()).append("' ");
                }
                sb.append('>');

                sb.append("{{").append(newFieldKey).append("}}</a>");
                sb.append("</div>");
            }

            // Closes the read wrapper opened above, after adding the info icon.
            if (!"edit".equals(showType)) {
                sb.append("<i class=\"tcvat-icon\"");
                sb.append("  id=\"icon_").append(newFieldKey).append('"');
                sb.append("  cellid=\"").append(newFieldKey).append("\"></i>");
                sb.append("</div>");
            }

            // The ${key} form is replaced first; the bare key is replaced only when the text holds
            // no wrapped form.
            if (text.contains("${"+fieldKey+"}")){
                text = text.replace("${"+fieldKey+"}", sb.toString());
            }else{
                text = text.replace(fieldKey, sb.toString());
            }
            if (null != itemMap){
                itemMap.clear();
            }

        }

        text = "<div class=\"tcvat-cell\">"+text+"</div>";
        return text;
    }

    /**
     * Replaces every field key in a cell's text with its widget and wraps the result in a
     * "tcvat-cell" div. Keys are read from "${...}" spans, or the whole text when it is itself a
     * field key. Keys absent from fieldMap are left as text, and a cell without any known key is
     * returned as text through toNbsp.
     */
    private static String getCellHtml(String sheetId, Cell cell, Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeMap,
                                      String showType, boolean locked, boolean needRemark) {
        String text = cell.getText();
        if (null != text &&
                (text.contains("tcret_ccxws_zb_hb")
                        || text.contains("tcret_ccxws_zb_hb#1#jmse")
                        || text.contains("tcret_ccxws_zb_hb#1#taxtype")
                )){
            LOGGER.info("find it===========###");
        }
        // Empty text goes through toNbsp, which turns null into "&nbsp;" so the td keeps its
        // height.
        if (StringUtils.isEmpty(text)) {
            return toNbsp(cell.getText());
        }
        List<String> fieldKeyList = new ArrayList<>();
        // Only keys present in fieldMap are kept, e.g. "${a} and ${b}" with only "a" known renders
        // a widget for a and leaves "${b}" as text.
        if (text.contains("${")) {
            String[] str = text.split("\\$\\{");
            for (String s : str) {
                int index = s.indexOf('}');
                if (index > 0) {
                    String key = s.substring(0, index);
                    if (fieldMap.containsKey(key)) {
                        fieldKeyList.add(key);
                    }
                }
            }
        } else if (fieldMap.containsKey(text)) {
            fieldKeyList.add(text);
        }
        if (fieldKeyList.isEmpty()) {
            return toNbsp(cell.getText());
        }
        // Read-only unless in edit mode, and locked cells are read-only even in edit mode.
        boolean readOnly = !"edit".equals(showType) || locked;
        Map<String, String> itemMap = new LinkedHashMap<>();
        for (String fieldKey : fieldKeyList) {
            StringBuilder sb = new StringBuilder();
            EntityField entityField = fieldMap.get(fieldKey);
            // In read mode each widget is wrapped in a div with id "read_" plus field id, closed
            // after the icon below.
            if (!"edit".equals(showType)) {
                sb.append("<div class=\"tcvat-read-cell\" style=\"display:inline\" id=\"read_").append(entityField.getFieldId()).append("\">");
            }
            FormulaVo formulaVo = cellTypeMap.get(fieldKey);
            String celltype = "1";
            String title = "";
            if (formulaVo != null) {
                celltype = formulaVo.getCellType();
                try {
                    itemMap =  parseCellType(formulaVo.getFormulaName());
                } catch (Exception e) {
                    throw new RuntimeException(String.format(ResManager.loadKDString("%1$s单元格格式配置错误[%2$s]", "TemplateShowUtils_3", "taxc-bdtaxr-common", new Object[0]),formulaVo.getFormulaKey(),formulaVo.getFormulaName()),e);
                }

                if (!StringUtils.isEmpty(StringUtils.trimToEmpty(formulaVo.getContent()))) {
                    title = " title=\"{{" + entityField.getFieldId() + "_title}}\" ";
                }
            }
            // Types 3 and 4 render one checkbox per config entry; radio is "true" for type 4, so
            // the page can make the boxes single-choice.
            if ("3".equals(celltype) || "4".equals(celltype)) {
                sb.append("<div class=\"tcvat-combo\" style=\"display:inline\" ").append(title);
                sb.append(" id=\"checkbox").append(entityField.getFieldId()).append("\">");
                for (Map.Entry<String, String> item : itemMap.entrySet()) {
                    sb.append("<input type=\"checkbox\" ");
                    sb.append(" cellid=\"").append(entityField.getFieldId()).append('"');
                    sb.append(" value=\"").append(item.getKey()).append('"');
                    sb.append(" radio=\"").append("4".equals(celltype)).append('"');
                    // The checked state is decided on the page by comparing the field value with
                    // each item key inside {{ if }}.
                    sb.append(" {{ if ").append(entityField.getFieldId()).append("=='").append(item.getKey()).append("' }}");
                    sb.append(" checked");
                    sb.append(" {{ /if }}");
                    if (readOnly) {
                        sb.append(" disabled=\"true\"");
                    }
                    sb.append("/>");
                    sb.append("<span>").append(item.getValue()).append("</span>");
                }
                sb.append("</div>");
            }
            //添加新的超链接
            else if ("6".equals(celltype)) {
                sb.append("<div class=\"tcvat-href\"  style=\"display:inline\">").append(title);
                sb.append("<a href=\"javascript:void(0);\"");
                sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" ");
                if (itemMap != null && itemMap.entrySet().iterator().hasNext()) {
                    Map.Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
                    sb.append(" hreftype=\"").append(cellTypeEntry.getKey()).append("\" ");
                    sb.append(" hrefpara='").append(cellTypeEntry.getValue()).append("' ");
                }
                sb.append('>');

                sb.append("{{").append(entityField.getFieldId()).append("}}</a>");
                sb.append("</div>");
            } else if ("2".equals(celltype)) {
                // Type 2 renders a select with the option whose key equals the field value marked
                // selected on the page; read-only disables it.
                sb.append("<div class=\"tcvat-select\" style=\"display:inline\" ").append(title);
                sb.append(" id=\"select").append(entityField.getFieldId()).append("\">");
                sb.append("<select style=\"width:100%;\" cellid=\"").append(entityField.getFieldId()).append('"');
                if (readOnly) {
                    sb.append(" disabled=\"true\"");
                }
                sb.append('>');

                for (Map.Entry<String, String> item : itemMap.entrySet()) {
                    sb.append("<option value=\"").append(item.getKey()).append('"');
                    sb.append(" {{ if ").append(entityField.getFieldId()).append("=='").append(item.getKey()).append("' }}");
                    sb.append(" selected='selected'");
                    sb.append(" {{ /if }}");
                    sb.append(" >");
                    sb.append(item.getValue());
                    sb.append("</option>");
                }
                sb.append("</select>");
                sb.append("</div>");
            }
            //添加基础资料
            else if ("5".equals(celltype)) {
                sb.append("<div class=\"tcvat-base\" style=\"display:inline\" ").append(title);
                sb.append("style=\"width:100%;position: relative;\">");
                String baseId = null;
                String basetext = null;
                // With several config entries, the last one's entity and pattern feed the picker.
                for (Map.Entry<String, String> item : itemMap.entrySet()) {
                    baseId = item.getKey();
                    basetext = item.getValue();
                }
                if (readOnly) {
                    sb.append("{{").append(entityField.getFieldId()).append("_text}}");
                } else {
                    sb.append(" <input class=\"tcvat-read-input-base\" type=\"text\" ");
                    sb.append(" cellid=\"").append(entityField.getFieldId()).append('"');
                    sb.append(" value=\"").append("{{").append(entityField.getFieldId()).append("_text}}").append('"');
                    sb.append(" />");
                    sb.append(" <i class=\"tcvat-icon-base\"");
                    sb.append(" cellid=\"").append(entityField.getFieldId()).append('"');
                    sb.append(" baseEntityId=\"").append(baseId).append('"');
                    sb.append(" displayProp=\"").append(basetext).append('"');
                    sb.append(" ></i>");
                }
                sb.append("</div>");
            } else {
                // Default text rendering for type 1, for any type code not handled above, and when
                // no format exists.
                sb.append("<div class=\"tcvat-bor\" style=\"display:inline\" ").append(title).append('>');
                if (readOnly) {
                    sb.append("{{").append(entityField.getFieldId()).append("}}");
                } else {
                    if (locked) {
                        sb.append("<div style=\"width:100%;");
                        sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" ");
                        sb.append(" sheetid=\"").append(sheetId).append("\" ");
                        sb.append(" >{{").append(entityField.getFieldId()).append("}}</div> ");
                    } else {
                        sb.append("<input type=\"text\" style=\"width:100%;\" ");
                        // Decimal inputs strip every character other than digits, "." and "-" as
                        // the user types.
                        if ("Decimal".equals(entityField.getFieldType())) {
                            sb.append(" oninput =\"value=value.replace(/[^\\d.-]/g,'')\"");
                        }
                        sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" ");
                        sb.append(" sheetid=\"").append(sheetId).append("\" ");
                        sb.append(" value=\"{{").append(entityField.getFieldId()).append("}}\" /> ");
                    }
                    if (needRemark) {
                        sb.append("<a href=\"javascript:void(0);\" class=\"remarkClass\" style=\"display:none\"");
                        sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" id=\"remark_").append(entityField.getFieldId()).
                                append(ResManager.loadKDString("\">添加修改备注</a>", "TemplateShowUtils_4", "taxc-bdtaxr-common", new Object[0]));
                    }
                }
                sb.append("</div>");
            }

            // Read mode adds an info icon per field and closes the read wrapper.
            if (!"edit".equals(showType)) {
                sb.append("<i class=\"tcvat-icon\"");
                sb.append("  id=\"icon_").append(entityField.getFieldId()).append('"');
                sb.append("  cellid=\"").append(entityField.getFieldId()).append("\"></i>");
                sb.append("</div>");
            }

            // Prefers replacing "${key}"; the bare key is replaced only when the wrapped form is
            // absent.
            if (text.contains("${"+fieldKey+"}")){
                text = text.replace("${"+fieldKey+"}", sb.toString());
            }else{
                text = text.replace(fieldKey, sb.toString());
            }
            // itemMap is cleared between keys, so a key without a format config does not reuse the
            // previous key's items.
            if (null != itemMap){
                itemMap.clear();
            }

        }

        text = "<div class=\"tcvat-cell\">"+text+"</div>";
        return text;
    }

    /**
     * Builds a new style on each call: thin black borders and a TEXT number format, then a number
     * format by field type and horizontal and vertical alignment from the template style.
     */
    public static  XSSFCellStyle getCellStyle(XSSFWorkbook wb, EntityField field, Style style) {
        XSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        XSSFColor color = new XSSFColor(Color.BLACK, null);
        cellStyle.setBottomBorderColor(color);
        cellStyle.setLeftBorderColor(color);
        cellStyle.setTopBorderColor(color);
        cellStyle.setRightBorderColor(color);
        //设置单元格格式
        XSSFDataFormat fmt = wb.createDataFormat();


        // TEXT is the default so codes such as leading-zero ids are not turned into numbers.
        cellStyle.setDataFormat(fmt.getFormat("TEXT"));

        if (field != null) {
            if ("Text".equals(field.getFieldType())) {
                // T - 文本
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));

            } else if ("Date".equals(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));

            } else if ("Decimal".equals(field.getFieldType())) {
                // Scale 0 or less gives the integer format "0".
                if (field.getScale() < 1) {
                    // N - 数值
                    cellStyle.setDataFormat(fmt.getFormat("0"));
                } else {
                    // Scale indexes the zero table, e.g. scale 4 gives "0.0000"; the table covers
                    // scales 0 to 20.
                    String formatSuffix = DECIMAL_SCALE_SUFFIX[field.getScale()];
                    // N - 数值, 按精度补小数位
                    cellStyle.setDataFormat(fmt.getFormat("0." + formatSuffix));

                }
            } else if ("Basedata".equals(field.getFieldType())) {
                // 基础资料
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));

            }
        }

        if (style != null) {
            // A template formatter of "@" forces TEXT, overriding the decimal format above.
            if ("@".equals(style.getFormatter())) {
                // T - 文本
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            }
        }

        if (style != null) {
            if (style.gethAlign() != null) {
                // Template codes 0, 1 and 2 map to left, center and right.
                switch (style.gethAlign()) {
                    case 0:
                        cellStyle.setAlignment(HorizontalAlignment.LEFT);
                        break;
                    case 1:
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        break;
                    case 2:
                        cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                        break;
                    default:
                        // Any other code falls back to centering.
                        setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
                        break;
                }

            }
            if (style.getvAlign() != null) {
                // vAlign is passed straight to VerticalAlignment.forInt, so the template's codes
                // must match POI's numbering.
                cellStyle.setVerticalAlignment(VerticalAlignment.forInt(style.getvAlign()));
            }
        } else {
            // With no template style, both axes are centered.
            setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
            setCellDefaultAlignmentByFieldType(cellStyle, null, field, 2);
        }

        return cellStyle;
    }

    /**
     * Keeps leading spaces visible in HTML by replacing them with "&nbsp;". Null gives "&nbsp;",
     * text not starting with a space is returned unchanged, and text made only of whitespace gives
     * "".
     */
    private static String toNbsp(String str) {
        // 如果是null，返回&nbsp;
        if (str == null) {
            return "&nbsp;";
        }
        if (!str.startsWith(" ")) {
            return str;
        }
        char[] value = str.toCharArray();
        int start = 0, last = str.length() - 1;
        // Leading characters at or below ' ' are skipped, which includes tabs and newlines.
        while (start <= last && value[start] <= ' ') {
            ++start;
        }
        // Only spaces in the prefix become entities; other whitespace in it is kept. Example: "
        // ab" gives start 2 and "&nbsp;&nbsp;ab".
        String strt = str.substring(0, start).replaceAll(" ", "&nbsp;");
        if (start == 0) {
            return str;
        } else if (start > last) {
            // An all-whitespace string returns "" because start runs past the last index.
            return "";
        } else {
            return strt + str.substring(start);
        }
    }

    /**
     * Parses a format config into an ordered val-to-text map. A JSON array gives one entry per
     * element, e.g. [{"val":"1","text":"A"},{"val":"2","text":"B"}] gives {1=A, 2=B}, and a single
     * object gives one entry. Null or empty input gives an empty map.
     */
    public static Map<String, String> parseCellType(String json) {
        LinkedHashMap<String, String> itemMap = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            Object jsonObject = JSONObject.parse(json);
            if (jsonObject instanceof JSONArray) {
                JSONArray jSONArray = (JSONArray) jsonObject;

                for (int i = 0; i < jSONArray.size(); i++) {
                    // Each element is cast to JSONObject, so a non-object element throws
                    // ClassCastException; a repeated val keeps its last text.
                    JSONObject jon = (JSONObject) jSONArray.get(i);
                    itemMap.put(jon.getString("val"), jon.getString("text") );
                }
            } else if (jsonObject instanceof JSONObject) {
                // A single object is treated as a one-entry list.
                JSONObject jon = (JSONObject) jsonObject;
                itemMap.put(jon.getString("val"), jon.getString("text"));
            }
        }
        return itemMap;
    }
    /**
     * 超链接（类型与参数）是否为模板某个超链接单元格所配置的
     */
    public static boolean isConfiguredHref(List<FormulaVo> cellConfigs, String hreftype, String hrefpara) {
        // True only if some cell of type 6 maps hreftype to exactly hrefpara in its config; a null
        // hrefpara always gives false.
        return hrefpara != null && cellConfigs.stream().anyMatch(formulaVo -> "6".equals(formulaVo.getCellType())
                && hrefpara.equals(parseCellType(formulaVo.getFormulaName()).get(hreftype)));
    }

    /**
     * 解析基础资料格式配置（val、text、version、multiselect、language、refprops）
     *
     * @param json
     * @return
     */
    public static Map<String, String> parseCellTypeMap(String json) {
        // Turns a base-data format config into fixed keys: val, text, version, multiselect,
        // language and refprops.
        LinkedHashMap<String, String> itemMap = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            Object jsonObject = JSONObject.parse(json);
            if (jsonObject instanceof JSONArray) {
                JSONArray jSONArray = (JSONArray) jsonObject;

                for (int i = 0; i < jSONArray.size(); i++) {
                    JSONObject jon = (JSONObject) jSONArray.get(i);
                    // Each array element writes the same keys, so the last element's values are
                    // the ones returned.
                    itemMap.put("val", jon.getString("val"));
                    itemMap.put("text" , jon.getString("text") );
                    String version = jon.getString("version");
                    itemMap.put("version" , StringUtil.isBlank(version)?"":version);
                    String multiSelect = jon.getString("multiselect");
                    itemMap.put("multiselect" , StringUtil.isBlank(multiSelect)?"":multiSelect);
                    String language = jon.getString("language");
                    itemMap.put("language" , StringUtil.isBlank(language)?"":language);
                    String refprops = jon.getString("refprops");
                    itemMap.put("refprops" , StringUtil.isBlank(refprops)?"":refprops);
                }
            } else if (jsonObject instanceof JSONObject) {
                JSONObject jon = (JSONObject) jsonObject;
                itemMap.put("val", jon.getString("val"));
                itemMap.put("text" , jon.getString("text"));
                // In the object form version is stored as read and may be null, while the other
                // optional keys default to "".
                itemMap.put("version" , jon.getString("version"));
                String multiSelect = jon.getString("multiselect");
                itemMap.put("multiselect" , StringUtil.isBlank(multiSelect)?"":multiSelect);
                String language = jon.getString("language");
                itemMap.put("language" , StringUtil.isBlank(language)?"":language);
                String refprops = jon.getString("refprops");
                itemMap.put("refprops" , StringUtil.isBlank(refprops)?"":refprops);
            }
        }
        return itemMap;
    }

    /**
     * Builds the select field list from a display pattern: "id" first, then each {name} once, in
     * order. Example: "{number}-{name}" splits on "{" into "", "number}-" and "name}", giving [id,
     * number, name].
     */
    public static List<String> parseBaseDataFieldList(String basetext) {
        List<String> selectFieldList = new ArrayList<>();
        selectFieldList.add("id");
        if (basetext.contains("{")) {
            // Fragments without a closing brace, or with it at index 0, are ignored.
            String[] str = basetext.split("\\{");
            for (String s : str) {
                int index = s.indexOf('}');
                if (index > 0) {
                    String selectField = s.substring(0, index);
                    if (!selectFieldList.contains(selectField)) {
                        selectFieldList.add(selectField);
                    }
                }
            }
        }
        return selectFieldList;
    }

    /**
     * Copies a string map into an Object-valued map; when the guard on valueMap fails, an empty
     * map is returned.
     */
    public static Map<String, Object> convertMap(Map<String, String> valueMap) {
        Map<String, Object> resultMap = new HashMap<>();
        if (StringUtils.isNotBlank(valueMap)) {
            for (Map.Entry<String, String> entry : valueMap.entrySet()) {
                resultMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resultMap;
    }

    /**
     * Resolves base-data ids to display text. The format config gives the entity (val) and display
     * pattern (text), the language comes from the business map before the config, and the matching
     * records are joined with "、". Returns null when the config parses to an empty map.
     */
    public static String getBaseDataDisplayText(String value, String formulaName, Map<String, String> businessMap) {
        Map<String, String> formulaMap = parseCellTypeMap(formulaName);
        if (!formulaMap.isEmpty()) {
            String fieldName = formulaMap.get("text");
            String tableName = formulaMap.get("val");
            String language = getLanguage(businessMap, formulaMap);
            List<String> selectFieldList = parseBaseDataFieldList(fieldName);
            // Ids are separated by "、" with empty parts dropped, e.g. "101、、102" gives [101, 102];
            // a non-numeric part throws NumberFormatException.
            List<Long> idList = Stream.of(value.split("、")).filter(org.apache.commons.lang3.StringUtils::isNotEmpty).map(v -> Long.parseLong(v)).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", idList);
            DynamicObjectCollection resultCollection = queryData(tableName, String.join(",", selectFieldList), new QFilter[]{qFilter}, language);
            // The text follows query result order, not input order, and records whose pattern
            // matched no property are left out.
            return resultCollection.stream().map(result -> getDisplayText(fieldName, result)).filter(org.apache.commons.lang3.StringUtils::isNotEmpty).collect(Collectors.joining("、"));
        }
        return null;
    }

    /**
     * 按语种查询数据, 未指定语种时使用默认查询
     */
    public static DynamicObjectCollection queryData(String tableName, String selectFields, QFilter[] qFilters,
                                                    String language) {
        // With a language, queries through an ORM instance carrying that language hint so text
        // fields come back localized; otherwise uses the default query service.
        DynamicObjectCollection objectList = null;
        if (StringUtils.isNotEmpty(language)) {
            ORM orm = ORM.create();
            Lang lang = Lang.from(language);
            orm.hint().setLang(lang);
            objectList = orm.query(tableName, selectFields, qFilters);
        } else {
            objectList = QueryServiceHelper.query(tableName, selectFields, qFilters);
        }
        return objectList;
    }

    /**
     * @param businessMap 业务单据中配置的语种
     * @param itemMap 格式中配置的语种
     * @return 取业务单据中配置的语种，若为空则取格式中的语种
     */
    public static String getLanguage(Map<String, String> businessMap, Map<String, String> itemMap) {
        // The business map's language wins; the format config's language is used only when that
        // one is null or empty, and the result can be null.
        String language = null;
        if (businessMap != null) {
            language = businessMap.get("language");
        }
        if (StringUtil.isEmpty(language) && itemMap != null) {
            language = itemMap.get("language");
        }
        return language;
    }

    /**
     * 根据给出的基础资料id值拿全部字段，获取展现数据
     *
     * @param value    字段存储的值，多个值以、分割
     * @param dataBase 查询出所有id符合存储值的所有字段
     * @return 展示文本值
     */
    public static String getBaseDataDisplayText(String value, Map<String, String> dataBase) {
        // Keeps input id order and skips ids with no or empty display text, e.g. "1、2" with {1=A}
        // gives "A".
        return getBaseDataIdList(value).stream()
                .filter(v -> StringUtil.isNotEmpty(dataBase.get(v.toString())))
                .map(v -> dataBase.get(v.toString()))
                .collect(Collectors.joining("、"));

    }

    /**
     * 根据给出的基础资料id值拿全部字段，获取对应id的属性字段值
     *
     * @param value    字段存储的值，多个值以、分割
     * @param dataBase 查询出所有id符合存储值的所有字段
     * @param field    基础资料属性字段
     * @param typeMap  字段类型
     * @return 属性值
     */
    public static String getBaseDataPropertyValue(String value, Map<String, DynamicObject> dataBase, String field, Map<String, EntityField> typeMap) {
        // Formats the given property of each found record with TemplateUtils.dataFormatPreSave
        // using that property's field type, and joins with "、"; ids missing from dataBase are
        // skipped.
        return getBaseDataIdList(value).stream()
                .filter(v -> ObjectUtils.isNotEmpty(dataBase.get(v.toString())))
                .map(v -> TemplateUtils.dataFormatPreSave(dataBase.get(v.toString()).get(field), typeMap.get(field)))
                .collect(Collectors.joining("、"));
    }

    /**
     * Splits on "、", drops empty parts and parses each as a long; a non-numeric part throws
     * NumberFormatException.
     */
    public static List<Long> getBaseDataIdList(String value) {
        return Stream.of(value.split("、"))
                .filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
                .map(v -> Long.parseLong(v))
                .collect(Collectors.toList());
    }

    /**
     * 获取根据基础资料格式展示的文本值
     *
     * @param display  基础资料格式
     * @param result   根据id和对应类型查询出的一条数据
     * @return 展示文本值
     */
    public static String getDisplayText(String display ,DynamicObject result) {
        // Fills the pattern with the record's property values, writing the literal "null" for null
        // values. It returns "" for a null record or when no {property} placeholder occurs in the
        // pattern.
        if (result == null)
        {
            return "";
        }else {
            String displayEmpty = display;
            IDataEntityType objType = result.getDataEntityType();
            DataEntityPropertyCollection propertyCollection = objType.getProperties();
            for (IDataEntityProperty property : propertyCollection) {
                // displayEmpty strips the same placeholders; if both strings end up equal, nothing
                // was replaced.
                display = display.replace("{" + property.getName() + "}", (result.getString(property.getName()) == null ? "null" : result.getString(property.getName())));
                displayEmpty = displayEmpty.replace("{" + property.getName() + "}", "");
            }
            // Example: "{number} {name}" with number "01" and name "X" gives "01 X", while a
            // pattern with no known placeholder stays unchanged and yields "".
            if (!display.equals(displayEmpty))
            {
                return display;
            }else{
                return "";
            }

        }
    }

    /**
     * alignmentType 1 sets horizontal and 2 vertical alignment when a field is given; without a
     * field both are centered. The template-style part sets Decimal fields right-aligned (hAlign
     * 2) and others centered (1).
     */
    private static void setCellDefaultAlignmentByFieldType(XSSFCellStyle cellStyle, Style style, EntityField fieldType, int alignmentType) {
        if (cellStyle != null) {
            if (fieldType != null) {
                if (1 == alignmentType) {
                    //水平居中
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }
                if (2 == alignmentType) {
                    //垂直居中
                    cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                }
            } else {
                //水平居中
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                //垂直居中
                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            }
        }
        // Calls in this class pass a null style, so only the cell-style part above takes effect
        // here.
        if (style != null) {
            if (fieldType != null) {
                if (1 == alignmentType) {
                    // 数值靠右, 其余居中
                    if ("Decimal".equals(fieldType.getFieldType())) {
                        style.sethAlign(2);
                    } else {
                        style.sethAlign(1);
                    }
                }
                if (2 == alignmentType) {
                    //垂直居中
                    style.setvAlign(1);
                }
            } else {
                //水平居中
                style.sethAlign(1);
                //垂直居中
                style.setvAlign(1);
            }

        }
    }

    /**
     * 按字段映射替换 json 中的 ${} 字段标识
     *
     * @param type
     * @param json
     * @param pageCache
     * @param keyToValue true 时由 key 替换为 value, 否则由 value 替换为 key
     * @return
     */
    public static String replaceJson(String type, String json, IPageCache pageCache, boolean keyToValue) {
        // Swaps field references in template JSON using the cached key-to-value field map; empty
        // or null JSON gives "".
        if (!StringUtils.isEmpty(json)) {
            Map<String, String> colsMap = getColsMap(type, json, pageCache);
            Set<Map.Entry<String, String>> entry = colsMap.entrySet();
            Iterator<Map.Entry<String, String>> it = entry.iterator();
            while(it.hasNext()){
                Map.Entry<String, String>  ent = it.next();
                // Replacements run one entry at a time over the whole string, so a value that is
                // also another entry's key can be swapped again later in the loop.
                if (keyToValue) {
                    json = json.replace("${"+ent.getKey()+"}", "${"+ent.getValue()+"}");
                } else {
                    json = json.replace("${"+ent.getValue()+"}", "${"+ent.getKey()+"}");
                }
            }
            return json;
        }
        return "";
    }

    private static Map<String, String> getColsMap(String type, String templateJson, IPageCache pageCache) {
        // The map is cached in the page cache under type + "allField", so later calls with the
        // same type skip metadata loading.
        Map<String, String> colsMap = TreeUtils.getCache(pageCache, type + "allField", Map.class);
        if (colsMap != null)
        {
            return colsMap;
        }
        // A null type, with nothing cached, gives a new empty map that is not cached.
        if (type != null) {
            Map<String, String> listTab = SpreadUtils.getMetadataNumberMap(SpreadUtils.getSheets(templateJson, null));
            colsMap = TemplateUtils.getAllEntityFieldMap(listTab);
            TreeUtils.putCache(pageCache, type + "allField", colsMap);
            return colsMap;
        }
        return new HashMap<>();
    }

    public static Map<String, FormulaVo> parseCellTypeFormula(String formulaString, Map<String,EntityField> fieldMap,
                                                           String editFlag, Object sbbid) {
        // Returns a new empty map whatever the arguments are.
        Map<String, FormulaVo> formulaVoMap = new HashMap<>();
        return formulaVoMap;
    }

    public static List<FormulaVo> parseCellTypeFormulaList(Map<String, FormulaVo> formulaVoMap) {
        // Turns the map into a list of its values, in the map's iteration order.
        return formulaVoMap.entrySet().stream().map(v -> v.getValue()).collect(Collectors.toList());
    }
}
