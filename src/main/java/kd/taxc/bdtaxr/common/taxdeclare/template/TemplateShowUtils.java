/*
 * Turns a tax declaration template, stored as spreadsheet JSON, into either an XLSX workbook
 * cached under a template folder in the user's home directory or an HTML string full of
 * client-side template placeholders for an edit or read-only page. The Excel path loads a template
 * record, gathers cell configuration through FormulaService and entity fields through
 * TemplateUtilsOld, then the core buildExcel walks the visible sheets in index order, writing
 * cells, styles, list validations and merged regions. The HTML path renders one table per Sheet,
 * and getCellHtml swaps each field placeholder for an input, select, checkbox group, link or
 * base-data picker chosen by the cell's configured type. Helper methods query declaration data
 * into flat key maps, parse cell-type JSON and resolve base-data display text. The only shared
 * state is a static logger and a set of excluded sheet keys filled once at class load.
 */
package kd.taxc.bdtaxr.common.taxdeclare.template;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import java.util.Map.Entry;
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
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.BasePointInfo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @desc: 模板生成
 */
public class TemplateShowUtils {
	/**
	 * Used only to log file open and file write failures; errors are logged and swallowed, never
	 * rethrown.
	 */
	private static Log LOGGER = LogFactory.getLog(TemplateShowUtils.class);
	public static final String SHOW_TYPE_READ = "read";
	public static final String SHOW_TYPE_EDIT = "edit";
	/**
	 * Folder for generated workbooks; every file name used here is passed through
	 * FilenameUtils.getName first, so files are read and written only directly inside this folder.
	 */
	private static final String BASE_PATH = System.getProperty("user.home") + File.separator + "template"
			+ File.separator;
	/**
	 * With BUILD_ORIGIN, buildExcel writes entity name, field name and field key joined by "#"
	 * into mapped cells; any other build type, BUILD_IMPORT and BUILD_RESULT included, writes
	 * values from the value map instead.
	 */
	public static final String BUILD_ORIGIN = "origin";
	public static final String BUILD_IMPORT = "IMPORT";
	private static final String BUILD_RESULT = "RESULT";
	public static final String PARA_PAGE_ID = "{PAGE_ID}";
	/** 单行文本 **/
	private final static String CELL_TYPE_TEXT = "1";
	/** 选择框 **/
	public final static String CELL_TYPE_CHECKBOX = "3";
	/** 单选框 **/
	public final static String CELL_TYPE_RADIO = "4";
	/** 下拉框 **/
	public final static String CELL_TYPE_SELECT = "2";
	/** 基础数据 ***/
	public final static String CELL_TYPE_BASEDATA = "5";
	/** 链接 ***/
	private final static String CELL_TYPE_HREF = "6";

	/**
	 * Sheets skipped by queryTemplateField and buildExcel; the set is compared against the key of
	 * each sheet entry in the template JSON, and holds the localized text loaded under key
	 * TemplateShowUtils_0.
	 */
	private static final Set<String> EXCLUDE_SHEET_SET = new HashSet<>();
	static {
		EXCLUDE_SHEET_SET.add(ResManager.loadKDString("名册信息表", "TemplateShowUtils_0", "taxc-bdtaxr-common", new Object[0]));
	}

	/**
	 * Ensures the cached workbook for the template exists, then opens it; returns null after
	 * logging when the file cannot be opened. The caller owns the stream and must close it.
	 */
	public static InputStream getbuildExcel(String buildType, Long templateId) {
		String templateHtml = buildExcel(buildType, templateId);
		InputStream in = null;
		// getName drops any directory part of the returned name, so only a file directly inside
		// BASE_PATH is opened.
		File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage());
		}
		return in;
	}

	/**
	 * Builds a cache name from the template id plus its update time formatted as yyyyMMddHHmmssSS,
	 * then ".xlsx"; editing the template changes the update time and so the name, and a fresh file
	 * is generated on the next call. When the template does not exist, the bare id is returned
	 * with no extension and nothing is written.
	 */
	public static String buildExcel(String buildType, Long templateId) {
		DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template_old");
		String fileName = templateId.toString();
		if (templateObject != null) {
			Date updateTime = (Date) templateObject.get("updateTime");
			if (updateTime != null) {
				fileName += DateUtils.format(updateTime, "yyyyMMddHHmmssSS");
			}
			fileName += ".xlsx";
			File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
			// 生成本地文件
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				DynamicObject typeObject = (DynamicObject) templateObject.get("type");
				// The template type's id selects the entities whose fields can appear in cells,
				// and its number plus the template start date and id select the cell
				// configuration.
				String type = typeObject.getString("id");
				// 获取单元格配置
				Map<String, FormulaVo> formulaVoMap = FormulaService.queryCellConfig(typeObject.getString("number"),
						templateObject.getString("startdate"), null, templateId.toString());
				// 查询所有实体
				Map<String, String> listTab = TemplateUtilsOld.queryEntityByTypeId(type);
				// 实体所有字段
				Map<String, EntityField> fieldMap = TemplateUtilsOld.getAllEntityShow(listTab);
				// 模板json
				String jsonString = templateObject.getString("content_tag");
				// An empty value map is passed, so in non-origin mode every mapped cell receives
				// an empty string rather than data.
				buildExcel(buildType, jsonString, null, fieldMap, file, formulaVoMap, new HashMap<>());
			}
		}
		return fileName;
	}

	/**
	 * Only the id of the passed object is read; the template is reloaded by that id. A random UUID
	 * name means every call writes a new file, with the listed hidden sheets left out and values
	 * taken from valMap. The name is returned even when the reload finds nothing.
	 */
	public static String downResultExcel(DynamicObject templateObject, List<String> hideSheets,
										 Map<String, String> valMap) {
		templateObject = BusinessDataServiceHelper.loadSingle(templateObject.getLong("id"), "tpo_template_old");
		String fileName = UUID.randomUUID().toString() + ".xlsx";
		if (templateObject != null) {
			File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
			file.getParentFile().mkdirs();
			DynamicObject typeObject = (DynamicObject) templateObject.get("type");
			// Unlike the cached build, the cell configuration below is queried without a template
			// id.
			String type = typeObject.getString("id");
			// 获取单元格配置
			Map<String, FormulaVo> formulaVoMap = FormulaService.queryCellConfig(typeObject.getString("number"),
					templateObject.getString("startdate"), null, null);
			// 查询所有实体
			Map<String, String> listTab = TemplateUtilsOld.queryEntityByTypeId(type);
			// 实体所有字段
			Map<String, EntityField> fieldMap = TemplateUtilsOld.getAllEntityShow(listTab);
			// 模板json
			String jsonString = templateObject.getString("content_tag");
			buildExcel(BUILD_RESULT, jsonString, hideSheets, fieldMap, file, formulaVoMap, valMap);
		}
		return fileName;
	}

	@Deprecated
	public static InputStream getDownResultExcelFile(DynamicObject template, Map<String, String> valMap) {
		// Delegates with no hidden sheets; the stream is null if the generated file cannot be
		// opened.
		String templateHtml = downResultExcel(template, null, valMap);
		InputStream in = null;
		File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(templateHtml)));
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			LOGGER.error(e.getMessage());
		}
		return in;
	}

	public static InputStream getDownResultExcelFile(DynamicObject template, List<String> hideSheets,
													 Map<String, String> valMap) {
		// Caller owns the returned stream; null is returned after logging when the file is
		// missing.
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
	 * 通过组织、报表类型，查询与之对应的主表数据与子表数据 主表查询条件： 本表-当前报表类型=@报表类型 and 本表-组织=开始组织 and
	 * 本表-税款所属期起>=@开始日期 and 本表-税款所属期止<=@结束日期
	 *
	 * @param orgId
	 *            开始组织
	 * @param templateTypeId
	 *            @报表类型
	 * @param startdate
	 *            开始日期
	 * @param enddate
	 *            结束日期
	 * @return key = bo_prefix_seq_column, value=值
	 */
	public static Map<String, String> queryData(Long orgId, String templateTypeId, Date startdate, Date enddate) {
		// Uses "_" to join table, row sequence and column into each key.
		return queryData(orgId, templateTypeId, startdate, enddate, "_");
	}

	/**
	 * Collects the main table row for the org and period, then every subtable row linked to it by
	 * sbbid, into one map whose keys are table, sequence and column joined by splitStr. A later
	 * putAll overwrites an earlier entry with the same key. The template type must exist, since
	 * its record is dereferenced without a check.
	 */
	public static Map<String, String> queryData(Long orgId, String templateTypeId, Date startdate, Date enddate,
			String splitStr) {
		Map<String, String> dataMap = new HashMap<>();
		if (templateTypeId == null) {
			return dataMap;
		}
		DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tpo_template_type");
		String mainTable = typeObject.getString("maintable");
		QFilter orgFilter = new QFilter("org", "=", orgId);
		// The period is widened to whole days: the start date moves to the first moment of its day
		// and the end date to the last moment of its day.
		QFilter skssqqFilter = new QFilter("skssqq", ">=", DateUtils.getDayFirst(startdate));
		QFilter skssqzFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(enddate));
		QFilter templateFilter = new QFilter("type", "=", templateTypeId);
		Map<String, String> mainMap = TemplateUtilsOld.dataToMap(mainTable, splitStr,
				new QFilter[] { orgFilter, skssqqFilter, skssqzFilter, templateFilter });
		dataMap.putAll(mainMap);

		DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
		// 子表按主表数据id关联查询
		String mainId = mainMap.get(mainTable + splitStr + '1' + splitStr + "id");
		// The main record id is read from the key built like "M" + "_" + "1" + "_" + "id" when
		// mainTable is "M" and splitStr is "_"; if no main row matched, the id is null and the
		// subtable filter compares sbbid with null.
		QFilter sbbIdFilter = new QFilter("sbbid", "=", mainId);
		if (entityList != null && !entityList.isEmpty()) {
			for (DynamicObject dobj : entityList) {
				String entityId = dobj.getString("entityid");
				// The main table may also be listed among the entries; skipping it avoids querying
				// it a second time by sbbid.
				if (mainTable.equals(entityId)) {
					continue;
				}
				Map<String, String> dMap = TemplateUtilsOld.dataToMap(entityId, splitStr,
						new QFilter[] { sbbIdFilter });
				dataMap.putAll(dMap);
			}
		}
		return dataMap;
	}

	/**
	 * Same key layout as the period query, but the main row is found by its primary key and rows
	 * are read through dataToMapForExport. mainPk must parse as a long, otherwise
	 * NumberFormatException is thrown.
	 */
	public static Map<String, String> queryData(String templateTypeId, String mainPk, String splitStr) {
		Map<String, String> dataMap = new HashMap<>();
		if (templateTypeId == null) {
			return dataMap;
		}
		DynamicObject typeObject = BusinessDataServiceHelper.loadSingle(templateTypeId, "tpo_template_type");
		String mainTable = typeObject.getString("maintable");
		QFilter orgFilter = new QFilter("id", "=", Long.parseLong(mainPk));
		Map<String, String> mainMap = TemplateUtilsOld.dataToMapForExport(mainTable, splitStr,
				new QFilter[] { orgFilter });
		dataMap.putAll(mainMap);

		DynamicObjectCollection entityList = typeObject.getDynamicObjectCollection("entryentity");
		// Two filters are prepared because subtables store sbbid differently: entities in
		// LONG_SBBID_ENTITIES are compared with the Long value, all others with the string form.
		QFilter sbbIdFilter = new QFilter("sbbid", "=", mainPk);
		QFilter sbbIdFilter1 = new QFilter("sbbid", "=", Long.parseLong(mainPk));
		if (entityList != null && !entityList.isEmpty()) {
			for (DynamicObject dobj : entityList) {
				String entityId = dobj.getString("entityid");
				if (mainTable.equals(entityId)) {
					continue;
				}
				QFilter qFilter;
				if (DeclareConstant.LONG_SBBID_ENTITIES.contains(entityId)) {
					qFilter = sbbIdFilter1;
				} else {
					qFilter = sbbIdFilter;
				}
				Map<String, String> dMap = TemplateUtilsOld.dataToMapForExport(entityId, splitStr,
						new QFilter[] { qFilter });
				dataMap.putAll(dMap);
			}
		}
		return dataMap;
	}

	/**
	 * 根据模板id获取模板的字段对应信息
	 *
	 * @param templateId
	 * @return
	 */
	public static Map<String, EntityField> queryTemplateField(Long templateId) {
		// Builds the full field map of every entity of the template's type, keyed with "#" as
		// separator, then maps those fields onto cell positions through the JSON-based overload.
		Map<String, EntityField> map = new HashMap<>(16);
		DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template_old");
		if (templateObject != null) {
			DynamicObject typeObject = (DynamicObject) templateObject.get("type");
			String type = typeObject.getString("id");
			// 实体所有字段
			Map<String, EntityField> fieldMap = new HashMap<>(16);
			Map<String, String> listTab = TemplateUtilsOld.queryEntityByTypeId(type);
			for (Entry<String, String> entity : listTab.entrySet()) {
				fieldMap.putAll(TemplateUtilsOld.getEntityFieldMapForAllImportCheck(entity.getKey(), "#", null));
			}
			// 模板json
			String jsonString = templateObject.getString("content_tag");
			return queryTemplateField(fieldMap, jsonString);
		}
		return map;
	}

	public static Map<String, EntityField> queryTemplateField(Long templateId, String entityTemplate) {
		// Loads the template from the given entity instead of tpo_template_old; the field map
		// handed on starts empty and is not filled here.
		Map<String, EntityField> map = new HashMap<>(16);
		DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, entityTemplate);
		if (templateObject != null) {
			Map<String, EntityField> fieldMap = new HashMap<>(16);
			String jsonString = templateObject.getString("content_tag");
			return queryTemplateField(fieldMap, jsonString);
		}
		return map;
	}

	/**
	 * 根据sheet页信息返回单元格对应标题
	 *
	 * @param fieldMap
	 *            表格key 对应标题
	 * @param jsonString
	 * @return
	 */
	public static Map<String, EntityField> queryTemplateField(Map<String, EntityField> fieldMap, String jsonString) {
		// Returns fields keyed by sheet name, row and column, e.g. "Sheet1#3#2". Cell text is
		// normalized before lookup: "x" becomes "${x}" and "${x}%" becomes "${x}". The matching
		// EntityField objects from fieldMap are shared, and their Excel formatter is set from the
		// cell style, so a field used in several cells keeps the formatter of the last one
		// visited.
		Map<String, EntityField> map = new HashMap<>(16);
		LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
		Iterator<Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, LinkedHashMap> entry = iterator.next();
			// Excluded and invisible sheets contribute no positions.
			if (null != entry && !isContainsExcludeSheet(entry) && !SpreadUtils.isSheetInvisible(entry)) {
				String sheetName = (String) entry.getValue().get("name");
				Map<Integer, List<Cell>> dataMap = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)));
				for (Entry<Integer, List<Cell>> data : dataMap.entrySet()) {
					for (Cell cell : data.getValue()) {
						String text = cell.getText();
						if (StringUtils.isNotEmpty(text) && !text.startsWith("${")) {
							text = "${" + text + "}";
						}
						if (null != text && text.endsWith("}%")) {
							text = text.substring(0, text.length() - 1);
						}
						EntityField entityField = fieldMap.get(text);
						if (entityField != null) {
							if (cell.getStyle() != null) {
								entityField.setExcelFormatter(cell.getStyle().getFormatter());
							}
							map.put(sheetName + "#" + cell.getRow() + "#" + cell.getCol(), entityField);
						}
					}
				}
			}
		}
		return map;
	}

	/**
	 * A null entry counts as not excluded.
	 */
	private static boolean isContainsExcludeSheet(Entry<String, LinkedHashMap> entry) {
		boolean check = false;
		if (null != entry) {
			check = EXCLUDE_SHEET_SET.contains(entry.getKey());
		}
		return check;
	}

	/**
	 * 根据sheet页信息获取页面展示
	 *
	 * @param listSheet
	 *            sheet页列表
	 * @param fieldMap
	 *            表格字段Map(Text特殊字符转义)
	 * @param cellTypeMap
	 *            单元格类型（国际化翻译后后）Map
	 * @param showType
	 *            展示类型：编辑(edit)，只读(read)
	 * @param pageId
	 *            页面唯一标识
	 * @return sheet页html
	 */
	public static String buildSbbHtml(List<Sheet> listSheet, Map<String, EntityField> fieldMap,
			Map<String, FormulaVo> cellTypeMap, String showType, String pageId) {
		// Defaults: risk warning panel shown, remark links shown, no floating base points.
		return buildSbbHtml(listSheet, fieldMap, cellTypeMap, showType, pageId, true, true, Collections.emptyList());
	}

	/**
	 * 根据sheet页信息获取页面展示
	 *
	 * @param listSheet
	 *            sheet页列表
	 * @param fieldMap
	 *            表格字段Map(Text特殊字符转义)
	 * @param cellTypeMap
	 *            单元格类型（国际化翻译后后）Map
	 * @param showType
	 *            展示类型：编辑(edit)，只读(read)
	 * @param pageId
	 *            前端页面id
	 * @param needWarn
	 *            是否需要风险标识
	 * @param needRemark
	 *            是否需要备注按钮
	 * @param floatBasePointList
	 *            浮动基准点
	 * @return
	 */
	public static String buildSbbHtml(List<Sheet> listSheet, Map<String, EntityField> fieldMap,
			Map<String, FormulaVo> cellTypeMap, String showType, String pageId, boolean needWarn, boolean needRemark,
			List<BasePointInfo> floatBasePointList) {
		// Base points are indexed by table entity so dynamic tables can test a cell's entity in
		// constant time; two points with the same entity leave only the later one.
		StringBuilder sb = new StringBuilder();
		Map<String, BasePointInfo> pointInfoMap = new HashMap<>(floatBasePointList.size());
		for (BasePointInfo pointInfo : floatBasePointList) {
			pointInfoMap.put(pointInfo.getTableEntity(), pointInfo);
		}
		sb.append("<div class=\"taxDeclaration\">");
		sb.append("<div class=\"declareTable\">");
		if (needWarn) {
			sb.append(buildRiskEarlyWarning(pageId));
		}
		String style = "margin-top: 20px;";
		// The tab strip is emitted only when there is more than one sheet; the first tab gets
		// tab-active, and each tab id combines pageId and sheet id so tabs of several pages on
		// screen stay distinct.
		if (listSheet.size() > 1) {
			sb.append("<div class=\"_3kovUH3b\">");
			sb.append("  <div style=\"border-bottom:1px solid rgba(227, 227, 227, 0.9)\" class=\"_14gRBkXY\">");
			sb.append("    <div class=\"_9IbcKm6A\">");
			sb.append("      <div style=\"display: flex\" class=\"_2jmOZxVo\">");
			for (int i = 0; listSheet.size() > 1 && i < listSheet.size(); i++) {
				Sheet sheet = listSheet.get(i);
				sb.append(
						"<div style=\"display: flex;height: 24px;align-items: center;cursor: pointer;\" class=\"_39ZryrqT tab-item-hover tab-item-content theme ")
						.append(i == 0 ? "tab-active" : "").append("\" ");
				sb.append(" id=\"tab-item-content").append(pageId).append(sheet.getId()).append('\"');
				sb.append(" pageid=\"").append(pageId).append('\"');
				sb.append(" tabid=\"").append(sheet.getId()).append("\">");
				sb.append("<span style=\"padding:0 12px;white-space: nowrap\" class=\"_11249s7w\">")
						.append(sheet.getName())
						.append("<span class=\"riskCircle\"></span></span>");
				sb.append("</div>");
			}
			sb.append("      </div>");
			sb.append("    </div>");
			sb.append("  </div>");
			sb.append("  <ul class=\"_2hLXwAlh\"/>");
			sb.append("</div>");
			// With tabs present the content area sits closer to them.
			style = "margin-top: 10px;";
		}
		sb.append("<div class=\"tcvat-content\" style=\"height: calc(100% - 20px);").append(style).append('\"')
				.append(" pageid=\"")
				.append(pageId).append("\">");
		// Only the first sheet's table is visible; every later table gets display:none so tab
		// switching can reveal it.
		boolean show = true;
		for (Sheet sheet : listSheet) {
			// Routing is by the sheet's display name: a sheet named with the localized text under
			// key TemplateShowUtils_5 is rendered as a dynamic table with add and delete markers,
			// all others as plain tables.
			if (StringUtils.equals((ResManager.loadKDString("增值税减免税申报明细表", "TemplateShowUtils_5", "taxc-bdtaxr-common",
					new Object[0])), sheet.getName())) {
				sb.append(
						getDynamicTableHtml(sheet, show, fieldMap, cellTypeMap, showType, pageId, needRemark, pointInfoMap));
			} else {
				sb.append(getTableHtml(sheet, show, fieldMap, cellTypeMap, showType, pageId, needRemark));
			}
			show = false;
		}
		sb.append("</div>");
		sb.append("</div>");
		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * 根据数据生成文件
	 *
	 * @param buildType
	 *            生成类型
	 * @param jsonString
	 *            页面展示JSON
	 * @param hideSheets
	 *            隐藏的SHEET页列表
	 * @param fieldMap
	 *            字段Map
	 * @param file
	 *            生成的文件
	 * @param formulaVoMap
	 *            单元格配置
	 * @param valMap
	 *            数据
	 * @return
	 */
	public static String buildExcel(String buildType, String jsonString, List<String> hideSheets,
			Map<String, EntityField> fieldMap, File file, Map<String, FormulaVo> formulaVoMap,
			Map<String, String> valMap) {
		// Does nothing when the target file already exists; in every case returns the absolute
		// path, even if writing failed below.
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
			LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
			Iterator<Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
			// A TreeMap keyed by each sheet's "index" writes sheets in index order; a missing
			// index counts as 0, and two sheets with the same index leave only the later one.
			Map<Integer, Entry<String, LinkedHashMap>> sheetMap = new TreeMap<>();
			JSONObject jsonObject = JSONObject.parseObject(jsonString);
			while (iterator.hasNext()) {
				Entry<String, LinkedHashMap> entry = iterator.next();
				if (null != entry && !isContainsExcludeSheet(entry) && !SpreadUtils.isSheetInvisible(entry, hideSheets)) {
					sheetMap.put(Integer.valueOf(entry.getValue().getOrDefault("index", "0").toString()), entry);
				}
			}

			// For each kept sheet: column widths, then cell contents and styles, then merged
			// regions.
			for (Entry<Integer, Entry<String, LinkedHashMap>> sheetEntry : sheetMap.entrySet()) {
				Entry<String, LinkedHashMap> entry = sheetEntry.getValue();
				String name = (String) entry.getValue().get("name");
				XSSFSheet sheet = wb.createSheet(name);
				sheet.setDefaultColumnWidth(20);

				// 读取jsonString的对应sheet页的数据
				Map<Integer, List<Cell>> dataMap = SpreadUtils.getDataCell(entry, SpreadUtils.parseStyles(jsonObject));
				// 设置宽度
				List<Integer> colWidthList = SpreadUtils.parseColumns(entry, 30);
				// Widths from the JSON are multiplied by 30 into POI width units and capped at
				// 65280, the POI maximum of 255 characters; e.g. 100 gives 3000, while 3000 would
				// give 90000 and is capped.
				int index = 0;
				for (Integer width : colWidthList) {
					int w = width * 30;
					if (w > 65280) {
						// 列宽上限65280
						sheet.setColumnWidth(index++, 65280);
					} else {
						sheet.setColumnWidth(index++, w);
					}
				}
				for (Entry<Integer, List<Cell>> data : dataMap.entrySet()) {
					// Rows are created at the sheet-relative index used as the key in the cell
					// map.
					XSSFRow row = sheet.createRow(data.getKey());
					for (Cell cell : data.getValue()) {
						XSSFCell hSSFCell = row.createCell(cell.getCol());
						String text = cell.getText();
						// A trailing "%" is stripped from any text, so "${a}%" becomes "${a}" and
						// a plain label "50%" is written as "50".
						if (StringUtils.isNotEmpty(text) && text.endsWith("%")) {
							text = text.substring(0, text.length() - 1);
						}
						EntityField field;
						// For "${k}" every "${" and "}" is removed to get the lookup key "k";
						// other text is looked up as it stands.
						if (StringUtils.isNotEmpty(text) && text.startsWith("${") && text.endsWith("}")) {
							field = fieldMap.get(text.replace("${", "").replace("}", ""));
						} else {
							field = fieldMap.get(text);
						}
						// Each cell gets its own style built from the field type and the cell's
						// JSON style.
						hSSFCell.setCellStyle(getCellStyle(wb, field, cell.getStyle()));
						if (field == null) {
							hSSFCell.setCellValue(text);
						} else {
							// Origin mode writes field identity instead of data, e.g. entity name,
							// field name and field key joined by "#".
							if (BUILD_ORIGIN.equals(buildType)) {
								hSSFCell.setCellValue(
										field.getEntityName() + "#" + field.getEwblName() + "#" + field.getFieldName());
							} else {
								String fieldId = field.getFieldId();
								// The configuration key uses the last "_"-separated segment of the
								// field id; a field id "abc_2_qty" gives entityId#ewblxh#qty.
								String[] s = field.getFieldId().split("_");
								FormulaVo formulaVo = formulaVoMap.get(field.getEntityId() + "#" + field.getEwblxh()
										+ "#" + s[s.length - 1]);
								// Cell types 2, 3 and 4 (select, checkbox, radio) get an Excel
								// list validation built from the configured option texts.
								if (formulaVo != null
										&& ("2".equals(formulaVo.getCellType()) || "3".equals(formulaVo.getCellType())
												|| "4".equals(formulaVo.getCellType()))) {
									Map<String, String> stringStringMap = parseCellType(formulaVo.getFormulaName());
									// More than 40 options are placed on a hidden sheet and
									// referenced by range; 40 or fewer are written into the
									// constraint as an explicit list.
									if (stringStringMap.size() > 40) {
										setDropDownBox(wb, sheet.getSheetName(),
												stringStringMap.values().toArray(new String[0]), cell.getRow(),
												cell.getRow(), cell.getCol(), cell.getCol());
									} else {
										CellRangeAddressList regions = new CellRangeAddressList(cell.getRow(),
												cell.getRow(), cell.getCol(), cell.getCol());
										DataValidationHelper helper = sheet.getDataValidationHelper();
										DataValidationConstraint constraint = helper.createExplicitListConstraint(stringStringMap.values().toArray(new String[0]));
										DataValidation validation = helper.createValidation(constraint,
												regions);
										sheet.addValidationData(validation);
									}
								}
								// The value is looked up by field id; a missing entry writes an
								// empty string.
								text = valMap.getOrDefault(fieldId, "");
								if ("Combo".equals(field.getFieldType())) {
									// Comma-separated codes are bracketed so each item matches
									// exactly: "1,3" becomes "[1],[3]", so item "1" matches but
									// item "13" does not. Matched item names are joined by commas
									// in the order of the combo items.
									String v = "[" + valMap.getOrDefault(fieldId, "").replaceAll(",", "],[") + "]";
									List<String> itemList = new ArrayList<>();
									for (ValueMapItem item : field.getComboItems()) {
										if (v.contains("[" + item.getValue() + "]")) {
											itemList.add(item.getName().getLocaleValue());
										}
									}
									text = String.join(",", itemList);
								} else if (null != formulaVo && CELL_TYPE_BASEDATA.equals(formulaVo.getCellType()) && "Basedata".equals(field.getFieldType())) {
									Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
									if (itemMap != null) {
										Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
										String key = cellTypeEntry.getKey();
										List<String> selectFieldList = parseBaseDataFieldList(cellTypeEntry
												.getValue());
										DynamicObject object = QueryServiceHelper.queryOne(key,
												String.join(",", selectFieldList),
												new QFilter[] { new QFilter("id", "=", StringUtils.isNumeric(text) ? Long.parseLong(text) : 0L) });
										text = getDisplayText(cellTypeEntry.getValue(), object);
									}
								} else if (formulaVo != null && CELL_TYPE_RADIO.equals(formulaVo.getCellType())) {
									Map<String, String> stringStringMap = parseCellType(formulaVo.getFormulaName());
									text = stringStringMap.get(text);
								}
								hSSFCell.setCellValue(text);
							}
						}
					}
				}
				// Each spanning cell becomes a merged region, e.g. row 2, column 1 with rowCount 2
				// and colCount 3 covers rows 2 to 3 and columns 1 to 3.
				List<Cell> spanList = SpreadUtils.getSpanCell(entry);
				for (Cell cell : spanList) {
					CellRangeAddress region = new CellRangeAddress(cell.getRow(),
							cell.getRow() + cell.getRowCount() - 1, cell.getCol(),
							cell.getCol() + cell.getColCount() - 1);
					sheet.addMergedRegion(region);
				}
			}
			// Write errors are logged, not rethrown, so the caller still receives the file path.
			try {
				FileOutputStream fout = new FileOutputStream(file);
				wb.write(fout);
				fout.close();
			} catch (Exception e) {
				LOGGER.error("生成模板文件失败", e);
			}
		}
		return file.getAbsolutePath();
	}

	/**
	 * 设置下拉框
	 *
	 * @param wb
	 *            Excel对象
	 * @param typeName
	 *            该字段对应sheet页名称
	 * @param values
	 *            字段下拉选项
	 * @param firstRow
	 *            开始行索引
	 * @param lastRow
	 *            结束行索引
	 * @param firstCol
	 *            开始列索引
	 * @param lastCol
	 *            结束列索引
	 **/
	public static void setDropDownBox(XSSFWorkbook wb, String typeName, String[] values, Integer firstRow,
			Integer lastRow, Integer firstCol, Integer lastCol) {
		// The sheet count read before any sheet is added equals the index of the hidden sheet if
		// it is created below.
		int sheetTotal = wb.getNumberOfSheets();
		if (null != values && values.length != 0) {
			String hiddenSheetName = "hiddenSheet";
			// The hidden sheet is filled only when first created; later calls in the same workbook
			// reuse it and point their validation at the same column A without rewriting it.
			XSSFSheet hiddenSheet = wb.getSheet(hiddenSheetName);
			if (null == hiddenSheet) {
				hiddenSheet = wb.createSheet(hiddenSheetName);
				for (int i = 0; i < values.length; i++) {
					XSSFRow row = hiddenSheet.createRow(i);
					XSSFCell cell = row.createCell(0);
					cell.setCellValue(values[i]);
				}
				wb.setSheetHidden(sheetTotal, true);
			}
			// The validation refers to A1:A65535 of the hidden sheet, so empty rows below the
			// options fall inside the range.
			String strFormula = hiddenSheetName + "!$A$1:$A$65535";
			XSSFDataValidationConstraint constraint = new XSSFDataValidationConstraint(
					DataValidationConstraint.ValidationType.LIST, strFormula);
			CellRangeAddressList regions = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
			DataValidationHelper help = new XSSFDataValidationHelper(hiddenSheet);
			DataValidation validation = help.createValidation(constraint, regions);
			// typeName must name an existing sheet of the workbook, since the result is used
			// without a null check.
			XSSFSheet sheet1 = wb.getSheet(typeName);
			sheet1.addValidationData(validation);
		}
	}

	/**
	 * Emits two warning panels whose content is filled on the client from the placeholders
	 * riskwarningSize, tctrcwarningsize, haslicense, riskwarning and tctrcwarning; every element
	 * id carries pageId so panels of different pages do not clash.
	 */
	private static String buildRiskEarlyWarning(String pageId) {
		StringBuilder sb = new StringBuilder();
		// The icon's class is chosen on the client: with haslicense==1 both counts must be 0 for
		// the no-risk image, otherwise only riskwarningSize is checked.
		sb.append("<div id=\"warn_open_").append(pageId).append("\" class=\"{{haslicense==1 ? riskwarningSize==0 && tctrcwarningsize==0 ?  \"taxRiskWarningImgNo\":\"taxRiskWarningImg\":riskwarningSize==0 ?  \"taxRiskWarningImgNo\":\"taxRiskWarningImg\"}}\" style=\"height:26px;width:26px;top:10px;\"></div>");
		sb.append("<div class=\"riskWarning\" style=\"display:none;\" id=\"taxDeclarationWarn_").append(pageId).append("\">");
		//申报事项
		sb.append("<div style=\"background:white;position: relative;box-shadow : rgba(0, 0, 0, 0.3) 0px 1px 1px 0px;\" class=\"riskTitle\">")
				.append("<div class=\"titleContent\" style=\" padding-left: 20px; \">")
				.append("<div id=\"riskwarningtitle_").append(pageId).append("\" style=\" {{riskwarningSize==0?\"color:#26B175\":\"color:#FD6C6A\"}};cursor:pointer;width:170px;height:38px;float: left \" >").append(
						ResManager.loadKDString("申报事项（{{riskwarningSize}}）", "TemplateShowUtils_6", "taxc-bdtaxr-common", new Object[0])).append("</div>")
				.append("</span>")
				.append("</div>").append("</div>");

		// One list item is repeated per entry of riskwarning, each carrying its jump target as the
		// riskjump attribute.
		sb.append("<ul id=\"riskwarningul_").append(pageId).append("\"  class=\"riskContent {{riskwarningSize==0?\"contentno\":\"\"}} \" style=\"height:270px;\" >")
				.append("<div class=\"contentimg\"></div>")
				.append(ResManager.loadKDString("<div class=\"{{riskwarningSize==0?\"contentnotext\":\"contenthave\"}}\">优秀！暂无申报表校验风险～</div>", "TemplateShowUtils_7", "taxc-bdtaxr-common", new Object[0]))
				.append("{{each riskwarning as risk}}")
				.append("<li id=\"riskItem").append(pageId).append("{{$index}}\">")
				.append("<div class=\"contentTitle\" riskjump={{risk.jump}}>{{risk.title}}</div>")
				.append("<div class=\"content\">{{risk.content}}</div><span class=\"items\">{{risk.items}}</span>")
				.append("</li>")
				.append("{{/each}}")
				.append("</ul>");
		//风控事项
		sb.append("<div style=\"{{haslicense==1?\"display:\":\"display:none\"}};box-shadow : rgba(0, 0, 0, 0.3) 0px 1px 1px 0px;background:white;position: relative;\" class=\"riskTitle\">")
				.append("<div class=\"titleContent\" style=\" padding-left: 20px; \">")
				.append("<div  id=\"riskwarningtctrctitle_").append(pageId).append("\" style=\" {{tctrcwarningsize==0?\"color:#26B175\":\"color:#FD6C6A\"}};cursor:pointer; width:170px;height:38px;float: left \" >").append(
						ResManager.loadKDString("风控事项（{{tctrcwarningsize}}）", "TemplateShowUtils_8", "taxc-bdtaxr-common", new Object[0])).append("</div>")
				.append("<div id =\"riskwarningrecal").append(pageId).append(ResManager.loadKDString("\"+ style=\"color:#5e80eb;cursor:pointer; width: 70px; height: 38px; text-align:center ; float: left; margin-left:135px;\"></div>", "TemplateShowUtils_9", "taxc-bdtaxr-common", new Object[0]))
				.append("</span>")
				.append("</div>")
				.append("</div>");
		// The second panel and its list are hidden unless haslicense==1, and list one item per
		// tctrcwarning entry with a details link holding the result id.
		sb.append("<ul id=\"tctrcriskul_").append(pageId).append("\" class=\"riskContent {{tctrcwarningsize==0?\"contentno\":\"\"}} \" style=\"{{haslicense==1?\"display:\":\"display:none\"}};height:270px;\" >")
				.append("<div class=\"contentimg\"></div>")
				.append(ResManager.loadKDString("<div class=\"{{tctrcwarningsize==0?\"contentnotext\":\"contenthave\"}}\">优秀！暂无风险管控预警～</div>", "TemplateShowUtils_10", "taxc-bdtaxr-common", new Object[0]))
				.append("{{each tctrcwarning as tctrcrisk}}")
				.append("<li id=\"tctrcriskItem").append(pageId).append("{{$index}}\">")
				.append("<div class=\"contentTitle\" >{{tctrcrisk.tctrcriskname}}")
				.append(ResManager.loadKDString(" <a tctrcresultid={{tctrcrisk.id}} style=\" text-decoration: underline;color:#0E5FD8;margin-left: 8px;cursor: pointer; \" >查看详情</a> ", "TemplateShowUtils_11", "taxc-bdtaxr-common", new Object[0]))
				.append("</div>")
				.append("<div class=\"content\">{{tctrcrisk.tctrcriskdesc}}</div>")
				.append("</li>")
				.append("{{/each}}")
				.append("</ul>");
		sb.append("</div>");
		return sb.toString();
	}

	/**
	 * 创建普通表格
	 *
	 * @param sheet
	 *            sheet页
	 * @param show
	 *            是否展示
	 * @param fieldMap
	 *            表格字段Map(Text特殊字符转义)
	 * @param cellTypeMap
	 *            单元格类型（国际化翻译后后）Map
	 * @param showType
	 *            展示类型：编辑(edit)，只读(read)
	 * @return
	 */
	private static String getTableHtml(Sheet sheet, boolean show, Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeMap, String showType, String pageId, boolean needRemark) {
		// Returns an empty string for a sheet without rows.
		StringBuilder sb = new StringBuilder();
		List<List<Cell>> rowList = sheet.getRowList();
		if (!rowList.isEmpty()) {
			// 表格总宽度
			int maxWidth = 1500;
			// 列宽总和
			int sumWidth = sheet.getColWidthList().stream().filter(a -> a > 0).mapToInt(Integer::intValue).sum();
			// 已确定列的个数
			int count = (int) sheet.getColWidthList().stream().filter(a -> a > 0).count();
			// 未确定列宽平均值
			int defaultWidth = -1;
			// Columns without a positive width share what is left of 1500 px; e.g. 5 columns with
			// widths [100, 200, 0] give sumWidth 300, count 2 and defaultWidth 400. Column 3 still
			// reads its listed 0 and gets no width style, while columns 4 and 5 take 400. When
			// every column has a width, the table width becomes their sum and defaultWidth stays
			// -1.
			int colNum = sheet.getColNum();
			if (colNum > count) {
				defaultWidth = (maxWidth - sumWidth) / (colNum - count);
			} else {
				maxWidth = sumWidth;
			}
			sb.append("<table id=\"sbb_tab").append(pageId).append(sheet.getId()).append("\" ");
			sb.append(" pageid=\"").append(pageId).append('\"');
			sb.append(" style=\"table-layout:fixed;width=").append(maxWidth).append("px;");
			if (!show) {
				sb.append("display:none;");
			}
			sb.append("\">");
			// 设置列宽
			sb.append("<thead><tr style=\"visibility: hidden;\" mce_style=\"display:none\">");
			// A hidden header row carries the column widths so that the fixed table layout sizes
			// every body column.
			for (int i = 0; i < colNum; i++) {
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
				// A row made of one cell spanning all columns is emitted alone, followed by
				// rowCount minus 1 empty rows; with rowCount 3 two placeholder rows keep later
				// rows aligned under the rowspan.
				if (cellList.size() == 1 && cellList.get(0).getColCount() == colNum) {
					Cell cell1 = cellList.get(0);
					sb.append("<tr style=\"height:40px;");
					sb.append("\">");
					createTd(sb, sheet, cell1, fieldMap, cellTypeMap, showType, needRemark);
					sb.append("</tr>");
					int placeHolderRow = cell1.getRowCount() - 1;
					for (int i = 0; i < placeHolderRow; i++) {
						sb.append("<tr style=\"height:40px;\"></tr>");
					}
					continue;
				}
				sb.append("<tr style=\"height:40px;");
				sb.append("\">");
				for (Cell cell : cellList) {
					createTd(sb, sheet, cell, fieldMap, cellTypeMap, showType, needRemark);
				}
				sb.append("</tr>");
			}
			sb.append("</table>");
		}

		return sb.toString();

	}

	/**
	 * Looks up the cell's field through StringUtil.getMatchContent, writes colspan, rowspan and
	 * the alignment mapped from hAlign 0, 1 or 2, tags mapped cells with a td_ id and sheet id,
	 * and passes the style's locked flag on to getCellHtml.
	 */
	public static void createTd(StringBuilder sb, Sheet sheet, Cell cell, Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeMap, String showType, boolean needRemark) {
		EntityField entityField = fieldMap.get(StringUtil.getMatchContent(cell.getText()));
		sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
				.append('\"');
		Style style = cell.getStyle();
		boolean locked = false;
		if (style != null) {
			if (style.gethAlign() != null) {
				//0 -> left, 1 -> center, 2 -> right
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
		if (entityField != null) {
			sb.append(" id=\"td_").append(entityField.getFieldId()).append('\"');
			sb.append(" sheetid=\"").append(sheet.getId()).append('\"');
		}
		sb.append('>');
		sb.append(getCellHtml(sheet.getId(), cell, fieldMap, cellTypeMap, showType, locked, needRemark));
		sb.append("</td>");
	}

	/**
	 * 创建动态表格
	 *
	 * @param sheet
	 *            sheet页
	 * @param show
	 *            是否展示
	 * @param fieldMap
	 *            表格字段Map(Text特殊字符转义)
	 * @param cellTypeMap
	 *            单元格类型（国际化翻译后后）Map
	 * @param showType
	 *            展示类型：编辑(edit)，只读(read)
	 * @return
	 */
	private static String getDynamicTableHtml(Sheet sheet, boolean show, Map<String, EntityField> fieldMap, Map<String, FormulaVo> cellTypeMap, String showType, String pageId, boolean needRemark, Map<String, BasePointInfo> pointInfoMap) {
		// Same width rules and hidden header row as getTableHtml, but every row is marked dynamic
		// and cells of entities listed in pointInfoMap get operate markers.
		StringBuilder sb = new StringBuilder();
		List<List<Cell>> rowList = sheet.getRowList();
		if (!rowList.isEmpty()) {
			// 表格总宽度
			int maxWidth = 1500;
			//列宽总和
			int sumWidth = sheet.getColWidthList().stream().filter(a -> a > 0).mapToInt(Integer::intValue).sum();
			// 已确定列的个数
			int count = (int) sheet.getColWidthList().stream().filter(a -> a > 0).count();
			// 未确定列宽平均值
			int defaultWidth = -1;
			if (sheet.getColNum() > count) {
				defaultWidth = (maxWidth - sumWidth) / (sheet.getColNum() - count);
			} else {
				maxWidth = sumWidth;
			}
			sb.append("<table id=\"sbb_tab").append(pageId).append(sheet.getId()).append("\" ");
			sb.append(" pageid=\"").append(pageId).append('\"');
			sb.append(" style=\"table-layout:fixed;width=").append(maxWidth).append("px;");
			if (!show) {
				sb.append("display:none;");
			}
			sb.append("\">");
			// 设置列宽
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
				// Cells of mapped fields must contain "#" in their text, since the part after the
				// first "#" is read as the row index.
				sb.append("<tr style=\"height:40px;\"operation=\"dynamic");
				sb.append("\">");
				// The flags reset for each row, so only the first matched cell of a row carries
				// its operate marker.
				boolean addFlag = false;
				boolean addAndDeleteFlag = false;
				for (Cell cell : cellList) {
					EntityField entityField = fieldMap.get(StringUtil.getMatchContent(cell.getText()));
					if (null == entityField) {
						sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
								.append('\"');
					} else {
						String fieldId = cell.getText().replace("${", "").replace("}", "");
						String[] split = fieldId.split("#");
						String rowIndex = split[1];
						//增加操作按钮
						if (pointInfoMap.containsKey(split[0])) {
							// Row index "1" gets no marker, row "2" gets add on its first matched
							// cell, and any other row gets addanddelete on its first matched cell.
							if("1".equals(rowIndex)){
								//第一行不配置且显示
								sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
										.append('\"');
							} else if("2".equals(rowIndex)){
								//第二行增加添加操作按钮
								if(!addFlag){
									sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
											.append('\"').append("\"operate=\"add\"");
								}else{
									sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
											.append('\"');
								}
								addFlag = true;
							} else {
								//第三行增加添加、删除操作按钮
								if(!addAndDeleteFlag){
									sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
											.append('\"').append("\"operate=\"addanddelete\"");
								}else{
									sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
											.append('\"');
								}
								addAndDeleteFlag = true;
							}
						}else {
							sb.append("<td colspan=\"").append(cell.getColCount()).append("\" rowspan=\"").append(cell.getRowCount())
									.append('\"');
						}
					}
					Style style = cell.getStyle();
					boolean locked = false;
					if (style != null) {
						if (style.gethAlign() != null) {
							//0 -> left, 1 -> center, 2 -> right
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
					if (entityField != null) {
						sb.append(" id=\"td_").append(entityField.getFieldId()).append('\"');
						sb.append(" sheetid=\"").append(sheet.getId()).append('\"');
					}
					sb.append('>');
					sb.append(getCellHtml(sheet.getId(), cell, fieldMap, cellTypeMap, showType, locked, needRemark));
					sb.append("</td>");
				}
				sb.append("</tr>");
			}
			sb.append("</table>");
		}
		return sb.toString();
	}

	/**
	 * 生成单元格
	 *
	 * @param sheetId
	 *            sheet页id
	 * @param cell
	 *            单元格
	 * @param fieldMap
	 *            表格字段Map(Text特殊字符转义)
	 * @param cellTypeMap
	 *            单元格类型（国际化翻译后后）Map
	 * @param showType
	 *            展示类型：编辑(edit)，只读(read)
	 * @param locked
	 * @return
	 */
	private static String getCellHtml(String sheetId, Cell cell, Map<String, EntityField> fieldMap,
			Map<String, FormulaVo> cellTypeMap, String showType, boolean locked, boolean needRemark) {
		// Empty text renders as a non-breaking space.
		String text = cell.getText();
		if (StringUtils.isEmpty(text)) {
			return toNbsp(cell.getText());
		}

		List<String> fieldKeyList = new ArrayList<>();
		// Text is split on "${" and each segment's text before "}" is kept when it is a field key;
		// e.g. "Total ${a} and ${b}" splits into "Total ", "a} and " and "b}", giving keys a and
		// b. Without "${", the whole text is used as a key.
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
		// 没有对应的字段，设置为不可编辑状态
		if (fieldKeyList.isEmpty()) {
			// Cells naming no known field are shown as escaped plain text with no input.
			return toNbsp(cell.getText());
		}
		// A locked cell is read-only even in edit mode.
		boolean readOnly = !SHOW_TYPE_EDIT.equals(showType) || locked;

		Map<String, String> itemMap = new LinkedHashMap<>();
		for (String fieldKey : fieldKeyList) {
			StringBuilder sb = new StringBuilder();
			EntityField entityField = fieldMap.get(fieldKey);
			// In read mode each field is wrapped in a read div that is closed after the icon
			// appended further down.
			if (!SHOW_TYPE_EDIT.equals(showType)) {
				sb.append("<div class=\"tcvat-read-cell\" style=\"display:inline\" id=\"read_")
						.append(entityField.getFieldId()).append("\">");
			}
			// Cells without configuration keep cell type 1, a single-line text input.
			FormulaVo formulaVo = cellTypeMap.get(fieldKey);
			String celltype = CELL_TYPE_TEXT;
			// The title placeholder lets the client show the field's value on hover.
			String title = " title=\"{{" + entityField.getFieldId() + "}}\" ";
			if (formulaVo != null) {
				celltype = formulaVo.getCellType();
				// A malformed configuration is rethrown with the formula key and formula text in a
				// localized message so the bad cell can be found.
				try {
					itemMap = parseCellType(formulaVo.getFormulaName());
				} catch (Exception e) {
					throw new RuntimeException(String.format(ResManager.loadKDString( "%1$s单元格格式配置错误[%2$s]","TemplateShowUtils_3", "taxc-bdtaxr-common", new Object[0]), formulaVo.getFormulaKey(), formulaVo.getFormulaName()), e);
				}
			}
			// Checkbox and radio cells are both rendered as checkbox inputs, told apart by the
			// radio attribute; an option is checked when the client value for field id plus option
			// key is not null.
			if (CELL_TYPE_CHECKBOX.equals(celltype) || CELL_TYPE_RADIO.equals(celltype)) {
				sb.append("<div class=\"tcvat-combo\" style=\"display:inline\" ").append(title);
				sb.append(" id=\"checkbox").append(entityField.getFieldId()).append("\">");
				for (Entry<String, String> item : itemMap.entrySet()) {
					// Options with a blank key are left out.
					if (StringUtil.isBlank(item.getKey())) {
						continue;
					}
					sb.append("<input type=\"checkbox\" ");
					sb.append(" cellid=\"").append(entityField.getFieldId()).append('\"');
					sb.append(" value=\"").append(item.getKey()).append('\"');
					sb.append(" radio=\"").append(CELL_TYPE_RADIO.equals(celltype)).append('\"');
					sb.append(" {{ if ").append(entityField.getFieldId()).append(item.getKey()).append(" !=null  }}");
					sb.append(" checked");
					sb.append(" {{ /if }}");
					if (readOnly) {
						sb.append(" disabled=\"true\"");
					}
					sb.append("/>");
					sb.append("<span>").append(item.getValue()).append("</span>");
				}
				sb.append("</div>");
			} else if (CELL_TYPE_SELECT.equals(celltype)) {
				sb.append("<div class=\"tcvat-select\" style=\"display:inline\" ").append(title);
				sb.append(" id=\"select").append(entityField.getFieldId()).append("\">");
				sb.append("<select style=\"width:100%;\" cellid=\"").append(entityField.getFieldId()).append('\"');
				if (readOnly) {
					sb.append(" disabled=\"true\"");
				}
				sb.append('>');
				for (Entry<String, String> item : itemMap.entrySet()) {
					sb.append("<option value=\"").append(item.getKey()).append('\"');
					sb.append(" {{ if ").append(entityField.getFieldId()).append("=='").append(item.getKey())
							.append("' }}");
					sb.append(" selected='selected'");
					sb.append(" {{ /if }}");
					sb.append(" >");
					sb.append(item.getValue());
					sb.append("</option>");
				}
				sb.append("</select>");
				sb.append("</div>");
			} else if (CELL_TYPE_HREF.equals(celltype)) {
				sb.append("<div class=\"tcvat-href\"  style=\"display:inline\" ").append(title).append(">");
				sb.append("<a href=\"javascript:void(0);\"");
				sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" ");
				// Link cells take their link type and parameters from the first configuration
				// entry when one exists.
				if (itemMap != null && itemMap.entrySet().iterator().hasNext()) {
					Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
					sb.append(" hreftype=\"").append(cellTypeEntry.getKey()).append("\" ");
					sb.append(" hrefpara='").append(cellTypeEntry.getValue()).append("' ");
				}
				sb.append('>');
				sb.append("{{").append(entityField.getFieldId()).append("}}</a>");
				sb.append("</div>");
			} else if (CELL_TYPE_BASEDATA.equals(celltype)) {
				sb.append("<div class=\"tcvat-base\" style=\"display:inline\" ").append(title);
				sb.append("style=\"width:100%;position: relative;\">");
				String baseId = null;
				String basetext = null;
				// When several base-data entries are configured, the last one supplies the entity
				// id and display property.
				for (Entry<String, String> item : itemMap.entrySet()) {
					baseId = item.getKey();
					basetext = item.getValue();
				}
				// Read-only base data shows the field's _text placeholder; edit mode adds an input
				// plus a picker icon carrying the entity id and display property.
				if (readOnly) {
					sb.append("{{").append(entityField.getFieldId()).append("_text}}");
				} else {
					sb.append(" <input class=\"tcvat-read-input-base\" type=\"text\" ");
					sb.append(" cellid=\"").append(entityField.getFieldId()).append('\"');
					sb.append(" value=\"").append("{{").append(entityField.getFieldId()).append("_text}}")
							.append('\"');
					sb.append(" />");
					sb.append(" <i class=\"tcvat-icon-base\"");
					sb.append(" cellid=\"").append(entityField.getFieldId()).append('\"');
					sb.append(" baseEntityId=\"").append(baseId).append('\"');
					sb.append(" displayProp=\"").append(basetext).append('\"');
					sb.append(" ></i>");
				}
				sb.append("</div>");
			} else {
				sb.append("<div class=\"tcvat-bor\" style=\"display:inline\" ").append(title).append('>');
				if (readOnly) {
					sb.append("{{").append(entityField.getFieldId()).append("}}");
				} else {
					// In edit mode a locked cell is shown as a div, an unlocked one as an input;
					// Decimal inputs strip any character other than digits, "." and "-" as the
					// user types.
					if (locked) {
						sb.append("<div style=\"width:100%;");
						sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" ");
						sb.append(" sheetid=\"").append(sheetId).append("\" ");
						sb.append(" >{{").append(entityField.getFieldId()).append("}}</div> ");
					} else {
						sb.append("<input type=\"text\" style=\"width:100%;\" ");
						if("Decimal".equals(entityField.getFieldType())){
							sb.append(" oninput =\"value=value.replace(/[^\\d.-]/g,'')\"");
						}
						sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" ");
						sb.append(" sheetid=\"").append(sheetId).append("\" ");
						sb.append(" value=\"{{").append(entityField.getFieldId()).append("}}\" /> ");
					}
					//添加备注按钮  如果有修改过的值
					if (needRemark) {
						// The remark link starts hidden; it is emitted only for editable text
						// cells when needRemark is set.
						sb.append("<a href=\"javascript:void(0);\" class=\"remarkClass\" style=\"display:none\"");
						sb.append(" cellid=\"").append(entityField.getFieldId()).append("\" id=\"remark_").append(entityField.getFieldId())
								.append(ResManager.loadKDString("\">添加修改备注</a>", "TemplateShowUtils_4", "taxc-bdtaxr-common", new Object[0]));
					}
				}
				sb.append("</div>");
			}
			if (!SHOW_TYPE_EDIT.equals(showType)) {
				sb.append("<i class=\"tcvat-icon\"");
				sb.append("  id=\"icon_").append(entityField.getFieldId()).append('\"');
				sb.append("  cellid=\"").append(entityField.getFieldId()).append("\"></i>");
				// Closes the read div opened for this field in read mode.
				sb.append("</div>");
			}
			// Replaces "${key}" when present, otherwise the bare key, which covers cells whose
			// whole text is the key.
			if (text.contains("${" + fieldKey + "}")) {
				text = text.replace("${" + fieldKey + "}", sb.toString());
			} else {
				text = text.replace(fieldKey, sb.toString());
			}
			// itemMap holds the map returned by parseCellType for the previous field, so clearing
			// it keeps a following field without configuration from reusing stale options.
			if (null != itemMap) {
				itemMap.clear();
			}

		}
		// The replaced text keeps any surrounding label text from the template cell.
		text = "<div class=\"tcvat-cell\">" + text + "</div>";
		return text;
	}

	/**
	 * Starts every cell with thin black borders and TEXT format; Decimal fields with scale below 1
	 * use "0", any larger scale uses "0.00", and a cell formatter "@" forces TEXT. A JSON style
	 * supplies alignment, with hAlign other than 0, 1 or 2 falling back to centered; with no style
	 * the cell is centered both ways.
	 */
	private static XSSFCellStyle getCellStyle(XSSFWorkbook wb, EntityField field, Style style) {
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
		XSSFDataFormat fmt = wb.createDataFormat();
		cellStyle.setDataFormat(fmt.getFormat("TEXT"));
		if (field != null) {
			if ("Text".equals(field.getFieldType())) {
				cellStyle.setDataFormat(fmt.getFormat("TEXT"));
			} else if ("Date".equals(field.getFieldType())) {
				cellStyle.setDataFormat(fmt.getFormat("TEXT"));
			} else if ("Decimal".equals(field.getFieldType())) {
				// Scale 0 gives whole numbers, while scale 2 or 4 both give two decimals.
				if (field.getScale() < 1) {
					cellStyle.setDataFormat(fmt.getFormat("0"));
				} else {
					cellStyle.setDataFormat(fmt.getFormat("0.00"));
				}
			}
		}
		if (style != null && "@".equals(style.getFormatter())) {
			cellStyle.setDataFormat(fmt.getFormat("TEXT"));
		}

		if (style != null) {
			//0 -> left, 1 -> center, 2 -> right
			if (style.gethAlign() != null) {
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
						setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
				}
			}
			//0 -> top, 1 -> middle, 2 -> bottom
			if (style.getvAlign() != null) {
				// vAlign is passed to VerticalAlignment.forInt, so 0, 1 and 2 map to top, center
				// and bottom.
				cellStyle.setVerticalAlignment(VerticalAlignment.forInt(style.getvAlign()));
			}
		} else {
			setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
			setCellDefaultAlignmentByFieldType(cellStyle, null, field, 2);
		}
		return cellStyle;
	}

	/**
	 * 转义html，空值返回&nbsp;
	 *
	 * @param str
	 *            str
	 * @return
	 */
	private static String toNbsp(String str) {
		// Null gives a non-breaking space, and all other text is HTML-escaped, except text
		// containing the localized string under key TemplateShowUtils_12, which already holds an
		// entity and is returned unchanged.
		if (str == null) {
			return "&nbsp;";
		}
		if (str.contains((ResManager.loadKDString("18（如17&lt;11，则为17，否则为11）", "TemplateShowUtils_12", "taxc-bdtaxr-common",new Object[0])))) {
			return str;
		}
		return StringEscapeUtils.escapeHtml(str);
	}

	/**
	 * Accepts either an array of objects with val and text or a single such object and maps val to
	 * text in order; a repeated val keeps its first position but takes the later text. Empty or
	 * null input gives an empty map.
	 */
	public static Map<String, String> parseCellType(String json) {
		LinkedHashMap<String, String> itemMap = new LinkedHashMap<>();
		if (StringUtils.isNotEmpty(json)) {
			Object jsonObject = JSONObject.parse(json);
			if (jsonObject instanceof JSONArray) {
				JSONArray jSONArray = (JSONArray) jsonObject;
				for (int i = 0; i < jSONArray.size(); i++) {
					JSONObject jon = (JSONObject) jSONArray.get(i);
					itemMap.put(jon.getString("val"), jon.getString("text"));
				}
			} else if (jsonObject instanceof JSONObject) {
				JSONObject jon = (JSONObject) jsonObject;
				itemMap.put(jon.getString("val"), jon.getString("text"));
			}
		}
		return itemMap;
	}

	/**
	 * 获取基础数据需要查询的字段
	 *
	 * @param basetext
	 * @return
	 */
	public static List<String> parseBaseDataFieldList(String basetext) {
		// The list starts with "id" and adds each "{name}" placeholder once, e.g. "{number} -
		// {name}" gives id, number, name.
		List<String> selectFieldList = new ArrayList<>();
		selectFieldList.add("id");
		if (basetext.contains("{")) {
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
	 * 转化map
	 *
	 * @param valueMap
	 * @return
	 */
	public static Map<String, Object> convertMap(Map<String, String> valueMap) {
		// Copies every entry into a map typed for Object values; the result is empty when the
		// input fails the StringUtils.isNotBlank check.
		Map<String, Object> resultMap = new HashMap<>();
		if (StringUtils.isNotBlank(valueMap)) {
			for (Map.Entry<String, String> entry : valueMap.entrySet()) {
				resultMap.put(entry.getKey(), entry.getValue());
			}
		}
		return resultMap;
	}

	/**
	 * 根据配置获取基础资料展示名称
	 *
	 * @param value
	 * @param formulaName
	 * @param businessMap
	 * @return
	 */
	public static String getBaseDataDisplayText(String value, String formulaName, Map<String, String> businessMap) {
		// The value holds base-data ids separated by "、", e.g. "12、34" gives ids 12 and 34; the
		// rows are queried, optionally in the configured language, and their non-empty display
		// texts are joined with "、". A configuration that parses to nothing returns null.
		Map<String, String> formulaMap = parseCellTypeMap(formulaName);
		if (!formulaMap.isEmpty()) {
			String fieldName = formulaMap.get("text");
			String tableName = formulaMap.get("val");
			String language = getLanguage(businessMap, formulaMap);
			List<String> selectFieldList = parseBaseDataFieldList(fieldName);
			// Empty pieces such as those from a trailing separator are skipped; any non-numeric
			// piece throws NumberFormatException.
			List<Long> idList = Stream.of(value.split("、"))
					.filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
					.map(v -> Long.parseLong(v)).collect(Collectors.toList());
			QFilter qFilter = new QFilter("id", "in", idList);
			DynamicObjectCollection resultCollection = queryData(tableName, String.join(",", selectFieldList), new QFilter[] { qFilter }, language);
			// Texts follow the order of the query results, not the order of the ids in the value.
			return resultCollection.stream().map(result -> getDisplayText(fieldName, result))
					.filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
					.collect(Collectors.joining("、"));
		}
		return null;
	}

	/**
	 *
	 * 查询数据
	 *
	 * @param tableName
	 * @param selectFields
	 * @param qFilters
	 * @param language
	 * @return
	 */
	public static DynamicObjectCollection queryData(String tableName, String selectFields, QFilter[] qFilters,
			String language) {
		// With a language, the query runs through an ORM instance hinted with that language so
		// multilingual fields come back in it; without one, QueryServiceHelper runs the query.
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
	 * Produces fixed keys val, text, version, multiselect and language; with an array each element
	 * overwrites these keys, so the last element wins.
	 */
	public static Map<String, String> parseCellTypeMap(String json) {
		LinkedHashMap<String, String> itemMap = new LinkedHashMap<>();
		if (StringUtils.isNotEmpty(json)) {
			Object jsonObject = JSONObject.parse(json);
			if (jsonObject instanceof JSONArray) {
				JSONArray jSONArray = (JSONArray) jsonObject;
				for (int i = 0; i < jSONArray.size(); i++) {
					JSONObject jon = (JSONObject) jSONArray.get(i);
					// Blank optional values are stored as empty strings.
					itemMap.put("val", jon.getString("val"));
					itemMap.put("text", jon.getString("text"));
					String version = jon.getString("version");
					itemMap.put("version", StringUtil.isBlank(version) ? "" : version);
					String multiSelect = jon.getString("multiselect");
					itemMap.put("multiselect", StringUtil.isBlank(multiSelect) ? "" : multiSelect);
					String language = jon.getString("language");
					itemMap.put("language", StringUtil.isBlank(language) ? "" : language);
				}
			} else if (jsonObject instanceof JSONObject) {
				JSONObject jon = (JSONObject) jsonObject;
				itemMap.put("val", jon.getString("val"));
				itemMap.put("text", jon.getString("text"));
				// In the single-object form version is stored as read, even when absent.
				itemMap.put("version", jon.getString("version"));
				String multiSelect = jon.getString("multiselect");
				itemMap.put("multiselect", StringUtil.isBlank(multiSelect) ? "" : multiSelect);
				String language = jon.getString("language");
				itemMap.put("language", StringUtil.isBlank(language) ? "" : language);
			}
		}
		return itemMap;
	}

	/**
	 * The business map's language wins; the configuration's language is used only when the former
	 * is empty or missing.
	 */
	public static String getLanguage(Map<String, String> businessMap, Map<String, String> itemMap) {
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
	 * Same splitting as in getBaseDataDisplayText: "、"-separated ids, empty pieces skipped, and
	 * NumberFormatException on a non-numeric piece.
	 */
	public static List<Long> getBaseDataIdList(String value) {
		return Stream.of(value.split("、")).filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
				.map(v -> Long.parseLong(v)).collect(Collectors.toList());
	}

	/**
	 * Replaces each "{property}" with the row's non-blank value and returns "" when no placeholder
	 * got a value. For "{number} {name}" with number "A1" and blank name, display becomes "A1
	 * {name}" and displayEmpty " {name}"; they differ, so "A1 {name}" is returned with the
	 * unfilled placeholder left in. A null row also gives "".
	 */
	public static String getDisplayText(String display, DynamicObject result) {
		if (result == null) {
			return "";
		}
		String displayEmpty = display;
		IDataEntityType objType = result.getDataEntityType();
		DataEntityPropertyCollection propertyCollection = objType.getProperties();
		for (IDataEntityProperty property : propertyCollection) {
			if (null != property && !StringUtil.isBlank(result.getString(property.getName()))) {
				display = display.replace("{" + property.getName() + "}", result.getString(property.getName()));
				displayEmpty = displayEmpty.replace("{" + property.getName() + "}", "");
			}
		}
		// Equal strings mean that nothing was substituted, which is reported as empty text.
		if (StringUtil.isNotBlank(display) && !display.equals(displayEmpty)) {
			return display;
		} else {
			return "";
		}
	}

	/**
	 * 根据字段类型设置单元格样式
	 *
	 * @param cellStyle
	 * @param fieldType
	 * @param alignmentType
	 */
	private static void setCellDefaultAlignmentByFieldType(XSSFCellStyle cellStyle, Style style, EntityField fieldType,
			int alignmentType) {
		// alignmentType 1 sets horizontal and 2 vertical alignment, each centered, when a field is
		// known; without a field both axes are centered. The style part writes back hAlign 2 for
		// Decimal fields and 1 otherwise; callers in this class pass a null style, so only the
		// cell style changes.
		if (cellStyle != null) {
			if (fieldType != null) {
				if (1 == alignmentType) {
					cellStyle.setAlignment(HorizontalAlignment.CENTER);
				}
				if (2 == alignmentType) {
					cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				}
			} else {
				cellStyle.setAlignment(HorizontalAlignment.CENTER);
				cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			}
		}
		if (style != null) {
			if (fieldType != null) {
				if (1 == alignmentType) {
					if ("Decimal".equals(fieldType.getFieldType())) {
						style.sethAlign(2);
					} else {
						style.sethAlign(1);
					}
				}
				if (2 == alignmentType) {
					style.setvAlign(1);
				}
			} else {
				style.sethAlign(1);
				style.setvAlign(1);
			}
		}
	}

	/**
	 * Swaps each "${key}" for "${value}" of the column map when keyToValue is set, and the reverse
	 * otherwise; empty JSON gives "". Replacements run in the map's iteration order over the
	 * growing result.
	 */
	public static String replaceJson(String type, String json, IPageCache pageCache, boolean keyToValue) {
		if (!StringUtils.isEmpty(json)) {
			// 得到 所有字段类型为(key-full_name即sheetName#rowIndex#ColumnIndex的字符串，value-name即字段名称中文)
			Map<String, String> colsMap = getColsMap(type, json, pageCache);
			Set<Entry<String, String>> entry = colsMap.entrySet();
			Iterator<Entry<String, String>> it = entry.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> ent = it.next();
				// Only placeholders wrapped in "${...}" are replaced; bare occurrences of the same
				// text are left alone.
				if (keyToValue) {
					json = json.replace("${" + ent.getKey() + "}", "${" + ent.getValue() + "}");
				} else {
					json = json.replace("${" + ent.getValue() + "}", "${" + ent.getKey() + "}");
				}
			}
			return json;
		}
		return "";
	}

	private static Map<String, String> getColsMap(String type, String templateJson, IPageCache pageCache) {
		// The column map is cached in the page cache under the type plus "allField", so later
		// calls for the same type return that map without reading the JSON again.
		Map<String, String> colsMap = TreeUtils.getCache(pageCache, type + "allField", Map.class);
		if (colsMap != null) {
			return colsMap;
		}
		// 获取所有字段
		if (type != null) {
			// Entity numbers are taken from every sheet of the template, and their fields form the
			// map that is cached; a null type returns a new empty map that is not cached.
			Map<String, String> listTab = SpreadUtils.getMetadataNumberMap(SpreadUtils.getSheets(templateJson, null));
			colsMap = TemplateUtilsOld.getAllEntityFieldMap(listTab);
			TreeUtils.putCache(pageCache, type + "allField", colsMap);
			return colsMap;
		}
		return new HashMap<>();
	}

}
