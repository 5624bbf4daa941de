/*
 * Maps cell values of an imported Excel workbook onto a declaration template in which a dynamic
 * row can expand into any number of sheet rows. Cells are keyed "sheet#row#col", rows "sheet#row",
 * and results "entity#row#field". A caller first builds the row-to-dynamic-tag map with
 * getExcelIndex2DynamicRowNoMap and each sheet's last line with getLastLine, because
 * getDynRowIndexMap takes both as input. getDynRowIndexMap then finds the sheet rows of each
 * dynamic row and passes their values to setValue, which fills the shared resultMap, while
 * getOffsets turns the located row lists into a row shift for every template cell. setValue
 * validates a value by field type and converts option labels or base data codes into stored keys,
 * using queryDeductionData for base data.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TrasBizdefenEnum;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateImportServiceHelper {
    private static Log logger = LogFactory.getLog(TemplateImportServiceHelper.class);
    /**
     * Separator between sheet, row and column in cell and row keys, between the parts of a dynamic
     * row tag, and between the parts of a result key.
     */
    private static final String SPLITSTRING = "#";
    /**
     * Placed between the two names in the numeric and text validation messages.
     */
    private static final String GANG = "-";

    /**
     * 集合动态行所在的行-key:cell  value:dynamicRowNo
     */
    public static Map<String, String> getExcelIndex2DynamicRowNoMap(Long templateId, Map<String, EntityField> templateEntityMap) {
        // 源数据行标签
        List<String> dynRowNoList = DynamicRowService.getDynRowNoList(templateId);
        // Insertion order follows the iteration order of templateEntityMap;
        // getDynRowCountBeforeInCurrentSheet numbers the dynamic rows of a sheet by this order.
        Map<String, String> dynamicRowMap = new LinkedHashMap<>();
        for (Map.Entry<String, EntityField> entry : templateEntityMap.entrySet()) {
            String reportId = entry.getValue().getReportId();
            // The report id must contain '#', since a -1 here would make substring throw; the part
            // before its last '#' is the dynamic row tag checked against the tag list.
            int indexOf = reportId.lastIndexOf(SPLITSTRING);
            if (dynRowNoList.contains(reportId.substring(0, indexOf))) {
                String excelkey = entry.getKey();
                // 减掉 ‘#’ 后的内容为每一行的标识（即：sheet页的名称+行号）
                String newKey = excelkey.substring(0, excelkey.lastIndexOf("#"));
                // Every cell of a template row yields the same row key, for example "S1#7" from
                // cell "S1#7#3", so putIfAbsent keeps the tag of the first cell seen.
                dynamicRowMap.putIfAbsent(newKey, reportId.substring(0, indexOf));
            }
        }
        return dynamicRowMap;
    }


    /**
     * 获取动态行所在行号
     *
     */
    public static Map<String, List<Integer>> getDynRowIndexMap(Map<String, String> resultMap, Map<String, FormulaVo> formulaVoMap,
                                                               Map<String, String> excelIndex2DynamicRowNoMap, Map<String, String> importExcelDataMap,
                                                               Map<String, String> templateExcelDataMap, Map<String, EntityField> templateEntityMap,
                                                               Map<String, Integer> excelLastLineMap, Map<String, Object> declareMainInfos) {
        // 获取excel中每一行   key:excel的index  value：excel单元格index-value(该行的数据)
        Map<String, List<Map.Entry<String, String>>> importExcelLineDataMap = importExcelDataMap.entrySet().stream().collect(Collectors.groupingBy(
                s -> s.getKey().substring(0, s.getKey().lastIndexOf(SPLITSTRING))));
        // 获取模板中每一行   key:模板的index  value：模板单元格index-value（该行的数据）
        Map<String, List<Map.Entry<String, String>>> templateExcelLineDataMap = templateExcelDataMap.entrySet().stream().collect(Collectors.groupingBy(
                s -> s.getKey().substring(0, s.getKey().lastIndexOf(SPLITSTRING))));
        // 动态行值
        Map<String, List<Map<String, String>>> dynRowDataMap = new HashMap<>();
        // 结果  key:sheet的row行号    value:在excel中的行号   [key:sheet的row行号] = 1,2,3,4...在excel表中的行号
        Map<String, List<Integer>> dynRowIndexMap = new LinkedHashMap<>();
        /**
         * 模板中   动态行所在的行   所在列
         *
         */
        Map<String, List<Integer>> dynamicRowColsMap = getDynamicRowCols(excelIndex2DynamicRowNoMap, templateEntityMap);
        // Every template cell is visited, but only a cell in the first dynamic column of a dynamic
        // row passes the checks below, so each dynamic row is expanded from that cell alone.
        for (Map.Entry<String, EntityField> templateEntityFieldEntry : templateEntityMap.entrySet()) {
            String templateExcelCellIndex = templateEntityFieldEntry.getKey();
            String sheetName = templateExcelCellIndex.split("#")[0];
            String templateExcelRowIndex = templateExcelCellIndex.substring(0,templateExcelCellIndex.lastIndexOf("#"));
            // 获取excel_index所在动态行的标签
            String dynamicRowNo = excelIndex2DynamicRowNoMap.get(templateExcelRowIndex);
            // 判断entity是否是动态行
            if (EmptyCheckUtils.isNotEmpty(dynamicRowNo) && EmptyCheckUtils.isNotEmpty(dynamicRowColsMap.get(dynamicRowNo))) {
                // 模板中  动态行所在列
                List<Integer> DynRowColsIndexList = dynamicRowColsMap.get(dynamicRowNo);
                // 模板中  动态行的首列
                Integer colNumber = DynRowColsIndexList.get(0);
                // The column list is sorted ascending by getDynamicRowCols, so get(0) is the
                // leftmost column of the row's entity.
                if (Objects.equals(templateExcelCellIndex.split("#")[2], colNumber.toString())) {
                    // 动态行号
                    int startIndex = Integer.parseInt(dynamicRowNo.split("#")[1]);
                    // 计算动态行以上sheet页内所有的动态行数量
                    int previousDynRowCounts = calcPreviousDynRowCounts(dynRowIndexMap, templateExcelRowIndex);
                    //动态行所在sheet页内顺序 从0开始
                    int dynRowCountBeforeInCurrentSheet = getDynRowCountBeforeInCurrentSheet(excelIndex2DynamicRowNoMap, templateExcelRowIndex);
                    // 获取 当前 所有动态行 在 excel 中行号集合
                    List<Integer> dynRowIndexs = getDynRowIndexList(excelLastLineMap, previousDynRowCounts, dynRowCountBeforeInCurrentSheet,
                            templateExcelRowIndex, excelIndex2DynamicRowNoMap, templateEntityMap, importExcelLineDataMap, templateExcelLineDataMap);
                    // 结果  key:excel的index  value:在excel中的行号
                    dynRowIndexMap.put(templateExcelRowIndex, dynRowIndexs);
                    // Position i in the located rows becomes row number startIndex + i in the
                    // result key. For example, tag "E#1" with sheet rows [8, 9, 10] yields row
                    // numbers 1, 2 and 3.
                    for (int i = 0; i < dynRowIndexs.size(); i++) {
                        List<Map<String, String>> list = dynRowDataMap.computeIfAbsent(dynamicRowNo, d -> new ArrayList<>());
                        // 在导入excel中 某一动态行的key
                        String dynRowIndex = sheetName + "#" + dynRowIndexs.get(i);
                        // A located row with no imported cell is skipped but still uses up its i,
                        // so the row numbering keeps the gap.
                        if (importExcelLineDataMap.get(dynRowIndex) != null) {
                            Map<String, String> map = new HashMap<>(DynRowColsIndexList.size());
                            for (Integer col : DynRowColsIndexList) {
                                //动态行的行号
                                int newIndex = startIndex + i;
                                //锁定模板中  动态行所在列的某一个
                                String excelDataIndex = templateExcelRowIndex + "#" + col;
                                EntityField entityField = templateEntityMap.get(excelDataIndex);
                                // Columns collected for the entity that have no field on this
                                // template row are skipped.
                                if (entityField == null) {
                                    continue;
                                }
                                // 在导入excel中 该动态行的所有key
                                String excelValueIndex = dynRowIndex + "#" + col;
                                // The result key replaces the sheet row with the dynamic row
                                // number, keeping the entity and field ids of the template cell.
                                String rKey = entityField.getEntityId() + "#" + newIndex + "#" + entityField.getFieldId();

                                // setValue may throw KDBizException on a malformed value, which
                                // aborts the whole loop.
                                setValue(formulaVoMap, resultMap, entityField, importExcelDataMap.get(excelValueIndex), rKey, declareMainInfos);
                                map.put(rKey, importExcelDataMap.get(excelValueIndex));
                            }
                            list.add(map);
                        }
                    }
                }
            }

        }
        // Only dynamic rows reached through their first-column cell have an entry; getOffsets
        // treats any other dynamic row as having 0 rows.
        return dynRowIndexMap;
    }

    /**
     * 获取动态行在excel中所在的行号
     *
     */
    private static List<Integer> getDynRowIndexList(Map<String, Integer> excelLastLineMap,
                                                    int previousDynRowCounts,
                                                    int dynRowCountBeforeInCurrentSheet,
                                                    String templateExcelRowIndex,
                                                    Map<String, String> excelIndex2DynamicRowNoMap,
                                                    Map<String, EntityField> templateEntityMap,
                                                    Map<String, List<Map.Entry<String, String>>> importExcelLineDataMap,
                                                    Map<String, List<Map.Entry<String, String>>> templateExcelLineDataMap) {

        // templateExcelRowIndex is "sheet#row", so part 0 is the sheet name and part 1 is the
        // template row number.
        String[] sheetNameRowCol = templateExcelRowIndex.split("#");
        // 获取excel中该sheet页内的最后一行
        Integer excelLastLine = excelLastLineMap.getOrDefault(sheetNameRowCol[0], 0);
        // 动态行位置
        int templateDynRow = Integer.parseInt(sheetNameRowCol[1]);
        // 动态行索引下一行
        String nextLine = sheetNameRowCol[0] + "#" + (templateDynRow + 1);
        // 如果模板下一行依然为动态行, 那么取动态行索引下下一行
        if (excelIndex2DynamicRowNoMap.get(nextLine) != null) {
            // Only one extra row is skipped, so when three dynamic rows follow each other, the row
            // compared against is still a dynamic one.
            nextLine = sheetNameRowCol[0] + "#" + (templateDynRow + 2);
        }
        // 模板索引下一行的数据
        List<Map.Entry<String, String>> nextLineTemplateData = templateExcelLineDataMap.get(nextLine);
        // 结果
        List<Integer> rowList = new ArrayList<>();

        // Each earlier dynamic row in the sheet takes one template row but N sheet rows, which
        // pushes later rows down by N - 1. For example, with template row 5 and one earlier
        // dynamic row that took 4 sheet rows, the scan starts at 5 + 4 - 1 = 8.
        Integer startLine = templateDynRow + previousDynRowCounts - dynRowCountBeforeInCurrentSheet;
        // A sheet missing from excelLastLineMap gives a last line of 0 and therefore an empty
        // list.
        for (int row = startLine; row <= excelLastLine; row++) {
            String newLine = sheetNameRowCol[0] + SPLITSTRING + row;
            List<Map.Entry<String, String>> newLineImportData = importExcelLineDataMap.get(newLine);
            // The range ends at the first row that has data and matches the template row after the
            // dynamic row. Empty rows are taken as dynamic rows, and so is every row when the
            // template has no such next row.
            if (newLineImportData != null && nextLineTemplateData != null) {
                boolean isSame = isSameLine(templateEntityMap, newLineImportData, nextLineTemplateData);
                if (isSame) {
                    break;
                }
                rowList.add(row);
            } else {
                rowList.add(row);
            }
        }
        return rowList;
    }

    /**
     * 动态行所在sheet页内顺序
     *
     */
    private static int getDynRowCountBeforeInCurrentSheet(Map<String, String> excelIndex2DynamicRowNoMap, String templateExcelRowIndex) {
        // Counts the dynamic rows of the same sheet that come before this one in map order; if the
        // row is not found, the sheet's total is returned.
        int seq = 0;
        for (Map.Entry<String, String> entry : excelIndex2DynamicRowNoMap.entrySet()) {
            String[] split = entry.getKey().split("#");
            String[] split2 = templateExcelRowIndex.split("#");
            String sheetName = split[0];
            String row = split[1];
            if (!sheetName.equals(split2[0])) {
                continue;
            }
            if (row.equals(split2[1])) {
                break;
            }
            seq++;
        }
        return seq;
    }

    /**
     * 计算动态行以上sheet页内所有的动态行数量
     *
     */
    private static int calcPreviousDynRowCounts(Map<String, List<Integer>> dynRowCountMap, String templateExcelRowIndex) {
        int count = 0;
        String[] split = templateExcelRowIndex.split("#");
        for (Map.Entry<String, List<Integer>> entry : dynRowCountMap.entrySet()) {
            String[] split1 = entry.getKey().split("#");
            // Only rows already recorded in dynRowCountMap are counted, so a dynamic row above is
            // included only if getDynRowIndexMap reached it earlier in its pass over the template
            // cells.
            if (split[0].equals(split1[0]) && Integer.parseInt(split[1]) > Integer.parseInt(split1[1])) {
                if (entry.getValue().size() > 0) {
                    count += entry.getValue().size();
                }
            }
        }
        return count;
    }


    /**
     * 判断模板的下一行  与  excel中  是否为一个动态行
     *
     */
    private static boolean isSameLine(Map<String, EntityField> templateEntityMap,
                                      List<Map.Entry<String, String>> newLineImportData,
                                      List<Map.Entry<String, String>> nextLineTemplateData) {
        // Only template cells without an entity field are compared; cells that map to fields on
        // the next row are ignored.
        for (Map.Entry<String, String> nextLineTemplateDatum : nextLineTemplateData) {
            String index = nextLineTemplateDatum.getKey();
            String col = index.split("#")[2];
            String value = nextLineTemplateDatum.getValue();
            if (templateEntityMap.get(index) == null) {
                for (Map.Entry<String, String> newLineImportDatum : newLineImportData) {
                    String index1 = newLineImportDatum.getKey();
                    String value1 = newLineImportDatum.getValue();
                    // A template column with no imported cell in this row is not compared, and
                    // when nothing can be compared the method returns true, which ends the dynamic
                    // range at this row.
                    if (col.equals(index1.split("#")[2])) {
                        // 如果模板的下一行的同列  与  文件里的非空列不一致  则为新的动态行
                        if (!value.trim().equals(value1.trim())) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取动态行所在列
     *
     */
    private static Map<String, List<Integer>> getDynamicRowCols(Map<String, String> dynamicRowMap, Map<String, EntityField> templateEntityMap) {
        Map<String, List<Integer>> dynamicRowColsMap = new HashMap<>(dynamicRowMap.size());
        for (Map.Entry<String, String> entry : dynamicRowMap.entrySet()) {
            String dynamicRowNo = entry.getValue();
            List<Integer> dynamicRowCols = new ArrayList<>();
            // The entity is the part of the tag before its first '#'. Every template cell of that
            // entity, on any row, adds its column, so a column can appear more than once.
            String entity = dynamicRowNo.split("#")[0];
            for (Map.Entry<String, EntityField> entry1 : templateEntityMap.entrySet()) {
                if (entry1.getValue().getEntityId().equals(entity)) {
                    dynamicRowCols.add(Integer.parseInt(entry1.getKey().split("#")[2]));
                }
            }
            // Ascending order makes get(0) the leftmost column in getDynRowIndexMap.
            dynamicRowCols.sort(Comparator.comparingInt(o -> o));
            dynamicRowColsMap.put(dynamicRowNo, dynamicRowCols);
        }
        return dynamicRowColsMap;
    }


    /**
     * 获取偏移量
     *
     * @param dynRowIndexMap        key:模板动态行索引  value:动态行在excel中的索引
     * @param templateEntityMap     key:模板的index    value：实体集合
     * @param excelIndex2DynamicRowNoMap key:excel的index    value：实体标签集合
     */
    public static Map<String, Integer> getOffsets(Map<String, List<Integer>> dynRowIndexMap, Map<String, EntityField> templateEntityMap, Map<String, String> excelIndex2DynamicRowNoMap) {
        // 结果 最后返回的偏移量
        Map<String, Integer> offsetMap = new HashMap<>(templateEntityMap.size());
        // 获取各sheet页内的各动态行的动态行数
        Map<String, Map<String, Integer>> dynRowCountMap = new HashMap<>();
        // 遍历模板中各动态行
        for (Map.Entry<String, String> entry : excelIndex2DynamicRowNoMap.entrySet()) {
            // Collects, for each sheet, the number of sheet rows each dynamic row took, keyed by
            // its template row number.
            String[] split = entry.getKey().split(SPLITSTRING);
            String sheetName = split[0];
            String row = split[1];
            // 取该动态行在excel中的动态行数 没有则为0，有则为 在excel中的动态行集合的size
            int count = dynRowIndexMap.get(entry.getKey()) == null ? 0 : dynRowIndexMap.get(entry.getKey()).size();
            // key：模板中的sheet页名称  value：(key：模板中按行遍历的索引)  value：在excel中动态行的数量
            Map<String, Integer> map = dynRowCountMap.computeIfAbsent(sheetName, d -> new LinkedHashMap<>());
            // A dynamic row missing from dynRowIndexMap counts as 0 rows.
            map.putIfAbsent(row, count);
        }
        // 遍历模板中每一行
        for (Map.Entry<String, EntityField> entry : templateEntityMap.entrySet()) {
            String[] split = entry.getKey().split(SPLITSTRING);
            String sheetName = split[0];
            String row = split[1];
            // 该索引行所在sheet页的动态行集合  没对应sheet页  map为null
            Map<String, Integer> map = dynRowCountMap.get(sheetName);
            int count = 0;
            if (EmptyCheckUtils.isNotEmpty(map)) {
                // 遍历动态行
                for (Map.Entry<String, Integer> integerEntry : map.entrySet()) {
                    // 模板中的行
                    String key = integerEntry.getKey();
                    // Each dynamic row strictly above the cell shifts it by its row count minus
                    // one, so a dynamic row with 0 located rows shifts it up by 1. With dynamic
                    // rows 3 (4 rows) and 6 (0 rows), a cell on row 10 gets 3 - 1 = 2, a cell on
                    // row 5 gets 3, and a cell on row 3 gets 0.
                    if (Integer.parseInt(row) > Integer.parseInt(key)) {
                        count = count + integerEntry.getValue() - 1;
                    }
                }
            }
            // Every template cell gets an entry, 0 when its sheet has no dynamic rows above it.
            offsetMap.put(entry.getKey(), count);
        }
        return offsetMap;
    }

    /**
     * 设置值到单据
     *
     * @param value entity
     * @param inputValue 要设置的值
     * @param rKey 行索引
     */
    public static void setValue(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, EntityField value,
                                String inputValue, String rKey,Map<String, Object> declareMainInfos) {
        String ewblName = value.getEwblName();
        String fieldName = value.getFieldName();
        // Blank input and the placeholders "--" and "*" skip numeric validation and are stored as
        // given.
        if (("Decimal".equals(value.getFieldType()) || "Integer".equals(value.getFieldType())) && filterSpecialCharacter(inputValue)) {
            // Thousands separators are removed, and the stripped value is the one stored below, so
            // "1,234.50" becomes "1234.50".
            inputValue = inputValue.replaceAll(",", "");
            // 校验
            if (!inputValue.matches("^[+-]?\\d+[\\.\\d]?\\d*+$")) {
                logger.info("Excel单元格数据校验：{}", inputValue);
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s %3$s：数据格式不合法，数值类型单元格只能是阿拉伯数字，且数字中不能带有任何符号（非中文输入法录入的小数点，负号除外）。请严格按照上述模板格式引入。", "TemplateImportServiceHelper_0", "taxc-bdtaxr-common", new Object[0]), ewblName, GANG, fieldName));
            }
        } else if ("Text".equals(value.getFieldType())) {
            // A non-positive maximum length falls back to 2000 characters; null text passes.
            int maxLength = value.getMaxLength() > 0 ? value.getMaxLength() : 2000;
            if (inputValue != null && inputValue.length() > maxLength) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s %3$s：录入文本字符超过规定长度，请修改。", "TemplateImportServiceHelper_1", "taxc-bdtaxr-common", new Object[0]), ewblName, GANG, fieldName));
            }
        } else if ("Date".equals(value.getFieldType())) {
            // Optional empty dates are not checked. A required date that is null or empty fails in
            // parse, and the catch reports it, since it takes any exception.
            if (value.isMustInput() || EmptyCheckUtils.isNotEmpty(inputValue)) {
                // SimpleDateFormat is lenient by default and parse reads only a leading date, so
                // this checks the yyyy-MM-dd form rather than the full text.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    df.parse(inputValue);
                } catch (Exception e) {
                    String entityId = value.getEntityName();
                    String fieldId = value.getFieldName();
                    throw new KDBizException(String.format(ResManager.loadKDString("《%1$s》的“%2$s”列请改为YYYY-MM-DD的格式。", "TemplateImportServiceHelper_2", "taxc-bdtaxr-common", new Object[0]), entityId, fieldId, inputValue));
                }
            }
        }
        // Falls back to any formula with the same entity and field on any row number, so rows
        // created by a dynamic row reuse another row's formula; which one depends on the iteration
        // order of formulaVoMap.
        FormulaVo formulaVo = formulaVoMap.get(rKey);
        if (null == formulaVo) {
            String[] split = rKey.split(SPLITSTRING);
            String regex = split[0] + "#(\\d+)#" + split[2];
            Optional<Map.Entry<String, FormulaVo>> first = formulaVoMap.entrySet().stream().filter(s -> s.getKey().matches(regex)).findFirst();
            formulaVo = first.map(Map.Entry::getValue).orElse(null);
        }

        // Formula type "3" with cell type "5" resolves a base data code, and with "2", "3" or "4"
        // maps an option label to its key; every other case stores the input unchanged.
        if (formulaVo != null && "3".equals(formulaVo.getFormulaType())) {
            String celltype = formulaVo.getCellType();
            if ("5".equals(celltype)) {
                // 获取基础资料  基资类型/字段/条件字段
                Map<String, String> itemMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                if (null == itemMap) {
                    // With no parsed cell type definition, nothing is stored for this key.
                    return;
                }
                queryDeductionData(itemMap, resultMap, inputValue, rKey, declareMainInfos);
            } else if ("2".equals(celltype) || "3".equals(celltype) || "4".equals(celltype)) {
                Map<String, String> comboMap = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
                for (Map.Entry<String, String> entry : comboMap.entrySet()) {
                    // Labels are compared with all whitespace removed; when no label matches,
                    // nothing is stored.
                    if (StringUtils.deleteWhitespace(entry.getValue()).equals(StringUtils.deleteWhitespace(inputValue))) {
                        resultMap.put(rKey, entry.getKey());
                        break;
                    }
                }
            } else {
                resultMap.put(rKey, inputValue);
            }
        } else {
            resultMap.put(rKey, inputValue);
        }
    }

    /**
     * 减免性质代码的条件查询
     *
     */
    private static void queryDeductionData(Map<String, String> itemMap, Map<String, String> resultMap,
                                           String inputValue, String rKey, Map<String, Object> declareMainInfos) {
        QFilter[] filters;
        // Null input leaves resultMap untouched.
        if (inputValue == null) {
            return;
        }
        // The input may take the form "code|name": split[0] is the code, and split[1], when
        // present, is the name used to choose among duplicate codes.
        String[] split = inputValue.split("\\|");
        // Only the first item of the map is used. Its key names the base data entity to query, and
        // its value gives the field list, where index 1 is the code field and index 2 the name
        // field.
        Map.Entry<String, String> cellTypeEntry = itemMap.entrySet().iterator().next();
        // 基资类型
        String key = cellTypeEntry.getKey();
        // 字段
        List<String> selectFieldList = TemplateShowUtils.parseBaseDataFieldList(cellTypeEntry.getValue());
        if ("tpo_discount_tree".equals(key) || "tpo_yearitems_tree".equals(key)) {
            String skssqq = (String) declareMainInfos.get("skssqq");
            String skssqz = (String) declareMainInfos.get("skssqz");
            // Keeps records whose validity starts no later than skssqq and either ends no earlier
            // than skssqz or has no end.
            QFilter q1 = new QFilter("start", "<=", DateUtils.stringToDate(skssqq)).and("end", ">=", DateUtils.stringToDate(skssqz));
            QFilter q2 = new QFilter("start", "<=", DateUtils.stringToDate(skssqq)).and("end", "is null", null);
            QFilter q3 = new QFilter("enable", "=", "1");
            QFilter q4 = new QFilter("template", "=", "qysdsyj");
            // When the input equals resource string TemplateImportServiceHelper_3, the number
            // filter is chosen by whether the entity in the key is tccit_qysds_ext_dyn.
            if (ResManager.loadKDString("其他", "TemplateImportServiceHelper_3", "taxc-bdtaxr-common", new Object[0]).equals(inputValue)) {
                q4 = "tccit_qysds_ext_dyn".equals(rKey.split("#")[0])? q4.and(new QFilter("number", "like", "JJSRQT")):q4.and(new QFilter("number", "like", "SD999"));
            }
            QFilter dateFilters = q1.or(q2);
            filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0]),
                    dateFilters,
                    q3,
                    q4};
        } else if ("bastax_hscode".equals(key)) {
            // Only codes valid at the current time match.
            QFilter dateFilter = new QFilter("startdate", "<=", new Date()).and(new QFilter("enddate", ">=", new Date()));
            filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0]), dateFilter};
        } else if ("tpo_zdsy_bizdefen_tree".equals(key)) {
            //获取预缴业务定义ID
            Long bizdefid = TrasBizdefenEnum.getIdByNumber(rKey);
            // The business definition id is looked up from the whole result key, and only leaf
            // records match.
            QFilter bizdefIdQ = new QFilter("bizdefid", "=", bizdefid);
            QFilter isleafQ = new QFilter("isleaf", "=", true);
            filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0]), bizdefIdQ, isleafQ};
        } else if ("tpo_tccit_bizdef_entry".equals(key) && rKey.endsWith("tzxzbasedata")) {
            // 投资性质编码以 CIT-TZXZ01- 开头
            QFilter numberFilter = new QFilter("number", "like", "CIT-TZXZ01-%");
            filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0]), numberFilter};
        } else if ("tpo_tccit_bizdef_entry".equals(key) && (rKey.endsWith("fzjgxsqyyhbasedata") || rKey.endsWith("fzjgyhbasedata"))) {
            // 编码中含15的才能引入
            QFilter numberFilter = new QFilter(selectFieldList.get(1), "like", "%15%%");
            filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0]), numberFilter};
        } else if ("tpo_taxdeduction".equals(key)) {
            if (split.length > 1) {
                String code = split[0];
                // With a name part, a code shorter than 8 characters gets one leading zero, so
                // "1234567" becomes "01234567", and only enabled records match. Without a name
                // part the code is used as typed.
                String number = code.length() >= 8 ? code : "0" + code;
                filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", number).and("enable", "=", "1")};
            } else {
                filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0])};

            }
        } else if("tpo_tcvat_assist_entry".equals(key)){
            // 按所在表和字段限定产品名称的上级分类
            QFilter qFilter = new QFilter(selectFieldList.get(1), "=", split[0]);
            // The parent id filters apply only to these table and field combinations; other keys
            // of this entity filter by code alone.
            if ((rKey.startsWith("tcvat_ybnsr_trccfhdncp#") && rKey.endsWith("#hyncpmc"))) {
                qFilter.and(new QFilter("pid", "=", 1639737498240406528L));
            } else if ((rKey.startsWith("tcvat_ybnsr_trccfhdncp#") || rKey.startsWith("tcvat_ybnsr_gjncpzjxshd#")) && rKey.endsWith("#cpmc")) {
                qFilter.and(new QFilter("pid", "=", 1639737114872632320L));
            }
            filters = new QFilter[]{qFilter};
        } else {
            filters = new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0])};
        }


        // The select list is the parsed field list joined with commas.
        DynamicObjectCollection objectList = QueryServiceHelper.query(key, String.join(",", selectFieldList), filters);
        if (null != objectList && objectList.size() == 1) {
            resultMap.put(rKey, objectList.get(0).getString("id"));
        } else if (objectList != null && objectList.size() > 1) {
            // When several records match and there is no name part, tpo_zdsy_bizdefen_tree stores
            // "0" and every other entity fails.
            if (split.length < 2) {
                if ("tpo_zdsy_bizdefen_tree".equals(key)) {
                    resultMap.put(rKey, "0");
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("编码:【%s】对应多条基础资料",
                            "TemplateImportServiceHelper_4", "taxc-bdtaxr-common", new Object[0]), split[0]));
                }
            } else {
                // Finds the first keyword for the code that is contained in the given name. That
                // keyword record's name then selects a single enabled base data record through the
                // name field.
                DynamicObjectCollection keywordList = QueryServiceHelper.query("tpo_taxdeductionkeyword", "id,number,name,keyword", new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0])});
                String name = split[1];
                Optional<DynamicObject> keywordObj = keywordList.stream().filter(keyword -> name.contains(keyword.getString("keyword"))).findFirst();
                if (keywordObj.isPresent()) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(key, String.join(",", selectFieldList), new QFilter[]{new QFilter(selectFieldList.get(1), "=", split[0]), new QFilter(selectFieldList.get(2), "=", keywordObj.get().getString("name")), new QFilter("enable", "=", "1")});
                    if (dynamicObject != null) {
                        resultMap.put(rKey, dynamicObject.getString("id"));
                    } else {
                        // When no record matches, only tpo_taxdeduction fails; other entities
                        // leave the key unset.
                        if ("tpo_taxdeduction".equals(key)) {
                            throw new KDBizException(ResManager.loadKDString("该减免性质代码数据维护不一致，请联系相关技术人员进行修改。",
                                    "TemplateImportServiceHelper_5", "taxc-bdtaxr-common", new Object[0]));

                        }
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("该减免性质代码存在多条减免名称，请按格式要求正确填写减免名称。【填写格式：减免代码|减免名称】",
                            "TemplateImportServiceHelper_6", "taxc-bdtaxr-common", new Object[0]));
                }
            }

        } else {
            // When nothing matches, only tpo_taxdeduction and bastax_taxorgan fail; other entities
            // leave the key unset.
            if ("tpo_taxdeduction".equals(key)) {
                throw new KDBizException(ResManager.loadKDString("减免性质代码填写错误，请检查。",
                        "TemplateImportServiceHelper_7", "taxc-bdtaxr-common", new Object[0]));

            }
            if ("bastax_taxorgan".equals(key)) {
                throw new KDBizException(ResManager.loadKDString("税务主管机关不存在系统中",
                        "TemplateImportServiceHelper_8", "taxc-bdtaxr-common", new Object[0]));

            }
        }
    }

    /**
     * 是否为带有任何符号
     *
     */
    private static boolean filterSpecialCharacter(String inputValue) {
        // True only when the value is not blank and is neither "--" nor "*".
        return StringUtils.isNotBlank(inputValue) && !inputValue.equals("--") && !inputValue.equals("*");
    }

    /**
     * 获取导入excel中，每个sheet页的最后一行
     **/
    public static Map<String, Integer> getLastLine(Map<String, String> importExcelDataMap) {
        // Keeps the largest row number seen for each sheet, so keys "S1#3#2", "S1#12#1" and
        // "S2#4#1" give S1 = 12 and S2 = 4; the row part must be numeric.
        Map<String, Integer> lastLineMap = new HashMap<>();
        for (Map.Entry<String, String> entry : importExcelDataMap.entrySet()) {
            String[] splits = entry.getKey().split("#");
            String sheetName = splits[0];
            Integer line = lastLineMap.getOrDefault(sheetName, 0);
            if (Integer.parseInt(splits[1]) > line) {
                lastLineMap.put(sheetName, Integer.parseInt(splits[1]));
            }
        }
        return lastLineMap;
    }
}
