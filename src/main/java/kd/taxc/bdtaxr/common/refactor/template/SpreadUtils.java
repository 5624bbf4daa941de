/*
 * Turns spreadsheet workbook JSON, which may arrive Base64-encoded and gzipped, into Sheet and
 * Cell objects, and moves cell tip settings out of and back into that JSON. getSheets reads the
 * named styles and the ordered sheets object, and getSheetsByTemplateMap then picks the visible
 * sheets. For each one it reads the dataTable through parseData, lays the merged ranges from
 * parseSpans over it and fills the remaining grid positions with single cells. Cells are keyed as
 * "row_col" throughout, and placeholder text such as "${a#b}" yields entity ids that are collected
 * per sheet. Further helpers derive formula settings and key sets from the built sheets.
 * parseCellTipFromJson and handleParseSpreadJsonForCellTip round-trip tips under keys built by
 * createKeyForCellTip.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;

/**
 * All members are static and hold no state besides the logger, so callers may use them in any
 * order; the one ordering rule is inside getSheetsByTemplateMap, where parseData must run before
 * the column and grid steps.
 */
public class SpreadUtils {

    /**
     * Receives the messages of exceptions that decompression, inline style parsing, rich text
     * parsing and tip copying catch and swallow instead of rethrowing.
     */
    private static Log LOGGER = LogFactory.getLog(SpreadUtils.class);

    /**
     * Unpacks packed JSON text: an optional leading literal "base64" marker (six characters) is
     * cut off, the rest is Base64-decoded, gunzipped by unCompress and read as UTF-8.
     */
    public static String getJson(String spreadJson) {
        if (spreadJson.startsWith("base64")) {
            spreadJson = spreadJson.substring(6);
        }
        byte[] bb = Base64.decodeBase64(spreadJson);
        byte[] bb2 = unCompress(bb);

        return new String(bb2, StandardCharsets.UTF_8);
    }

    /**
     * Gunzips the whole array; null or empty input gives null. A failure while reading is logged,
     * and the bytes decompressed before it are returned, so a broken stream yields truncated
     * output rather than an exception.
     */
    private static byte[] unCompress(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        try {
            GZIPInputStream ungzip = new GZIPInputStream(in);
            // read returns -1 only at end of stream, so the loop copies chunks of up to 256 bytes
            // until then.
            byte[] buffer = new byte[256];
            int n;
            while ((n = ungzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return out.toByteArray();
    }


    /**
     * 解析spreadjson的有用信息
     */
    public static List<Sheet> getSheets(String jsonString, String sheetName) {
        // The text is parsed twice: here for the top-level namedStyles, and again inside
        // getTemplateSheetMapFromJsonString for the ordered sheets object.
        JSONObject json = JSONObject.parseObject(jsonString);
        Map<String, Style> styleMap = parseStyles(json);
        LinkedHashMap<String, LinkedHashMap> jsonMap = getTemplateSheetMapFromJsonString(jsonString);
        return getSheetsByTemplateMap(jsonMap, styleMap, sheetName);
    }
    /**
     * Builds a Sheet for each visible sheet whose name matches sheetName, or for all visible
     * sheets when sheetName is null, and returns them sorted by index. A non-empty sheetName is
     * first resolved to one real sheet name; if no visible name matches, an empty list is
     * returned.
     */
    public static List<Sheet> getSheetsByTemplateMap(LinkedHashMap<String, LinkedHashMap> templateMap, Map<String, Style> styleMap, String sheetName){
        Set<Map.Entry<String, LinkedHashMap>> set = templateMap.entrySet();
        List<Sheet> sheetList = new ArrayList<>(set.size());
        //如果有特殊的sheetName
        //找到一个和这个名字具有相同前缀的sheet
        if(StringUtils.isNotEmpty(sheetName)){
            // newName holds the best candidate so far and lev the number of characters left in its
            // name once the search text is removed, so a smaller lev means the search text makes
            // up more of the name.
            String newName = null;
            int lev = Integer.MAX_VALUE;
            for (Map.Entry<String, LinkedHashMap> entry : templateMap.entrySet()) {
                if (isSheetInvisible(entry)) {
                    continue;
                }
                String name = (String) entry.getValue().get("name");
                // A case-insensitive exact match ends the search at once and beats any partial
                // match.
                if(sheetName.equalsIgnoreCase(name)){
                    newName = name;
                    break;
                }
                // Example: for sheetName "main", "Main_A" lowercases to "main_a" and leaves "_a"
                // (2), while "mainsheet1" leaves "sheet1" (6), so "Main_A" wins. The length <
                // name.length() test drops names that do not contain the text at all, and on a tie
                // the earlier sheet is kept.
                int length = name.toLowerCase().replace(sheetName.toLowerCase(), "").length();
                if(length<lev && length<name.length()){
                    lev = length;
                    newName = name;
                }
            }
            if(newName == null){
                //不存在相同前缀
                return sheetList;
            }
            // From here on sheetName holds the exact stored name, so the loop below keeps only
            // sheets carrying that name.
            sheetName = newName;
        }

        Iterator<Map.Entry<String, LinkedHashMap>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LinkedHashMap> entry = iterator.next();
            if (isSheetInvisible(entry)) {
                continue;
            }
            String name = (String) entry.getValue().get("name");
            if (sheetName != null && !sheetName.equals(name)) {
                continue;
            }
            // generateSheet sets rowNum from the rows array; parseData then grows rowNum and
            // colNum to cover the dataTable keys. parseColumns and the grid loop below depend on
            // those grown counts, so this order must stay.
            Sheet sheet = generateSheet(entry);
            Map<String, Cell> dataMap = parseData(sheet, entry, styleMap);
            // Maps each entity id found in cell text to itself, keeping the first on duplicates;
            // the map is stored on the sheet at the end.
            Map<String, String> collectEntityMap = dataMap.entrySet().stream()
                    .filter(v -> StringUtils.isNotBlank(v.getValue()) && StringUtils.isNotBlank(v.getValue().getEntityId()))
                    .collect(Collectors.toMap(k -> k.getValue().getEntityId(), v -> v.getValue().getEntityId(), (k1, k2) -> k1));
            // Filled by parseSpans with every position a merged range covers, anchor included, so
            // the grid loop adds no single cells there.
            Set<String> existIdSet = new HashSet<>();
            //1 解析colWidth
            List<Integer> colWidthList = parseColumns(entry, sheet.getColNum());
            // Widths are read only for the first getColNum columns, the count parseData has just
            // settled.
            sheet.setColWidthList(colWidthList);
            //2 解析spans
            Map<Integer, List<Cell>> rowMap = parseSpans(sheet, entry, dataMap, existIdSet);
            // Walks the full rowNum by colNum grid. Each row starts with the merged-range anchors
            // of that row. It then gets one cell per position that no range covers, taken from
            // dataMap by its "row_col" id or created empty, and forced to a 1x1 size.
            for (int i = 0; i < sheet.getRowNum(); i++) {
                List<Cell> listCell = rowMap.getOrDefault(i, new ArrayList<>());
                Collections.sort(listCell, Comparator.comparingInt(Cell::getCol));
                for (int index = 0; index < sheet.getColNum(); index++) {
                    String id = i + "_" + index;
                    if (!existIdSet.contains(id)) {
                        Cell cell = dataMap.get(id);
                        if (cell == null) {
                            cell = new Cell();
                        }
                        cell.setSheetId(sheet.getId());
                        cell.setRow(i);
                        cell.setRowCount(1);
                        cell.setCol(index);
                        cell.setColCount(1);
                        listCell.add(cell);
                    }
                }
                // The second sort puts anchors and single cells into column order. A row whose
                // every position belongs to a range anchored in an earlier row stays empty and is
                // not added, so rowList can be shorter than rowNum and its indexes are not row
                // numbers.
                Collections.sort(listCell, Comparator.comparingInt(Cell::getCol));
                if (!listCell.isEmpty()) {
                    sheet.addRow(listCell);
                }
            }
            sheet.setEntityMap(collectEntityMap);
            sheetList.add(sheet);
        }
        // Sheets come out in their "index" order, not in the key order of the sheets object.
        Collections.sort(sheetList, Comparator.comparingInt(Sheet::getIndex));
        return sheetList;
    }

    /**
     * Copies name, index and optional frozen row and column counts; the index text also becomes
     * the sheet id that cells receive as sheetId. A missing "index" makes the parse throw. rowNum
     * starts as the size of the rows array, which may list fewer rows than the data uses.
     */
    private static Sheet generateSheet(Map.Entry<String, LinkedHashMap> entry) {
        Sheet sheet = new Sheet();
        String name = (String) entry.getValue().get("name");
        sheet.setName(name);
        sheet.setIndex(Integer.parseInt(entry.getValue().get("index").toString()));
        sheet.setId(entry.getValue().get("index").toString());
        if (entry.getValue().get("frozenRowCount") != null) {
            sheet.setFrozenRowCount(Integer.parseInt(entry.getValue().get("frozenRowCount").toString()));
        }
        if (entry.getValue().get("frozenColCount") != null) {
            sheet.setFrozenColumnCount(Integer.parseInt(entry.getValue().get("frozenColCount").toString()));
        }
        JSONArray rows = (JSONArray) entry.getValue().get("rows");
        if (rows != null) {
            sheet.setRowNum(rows.size());
        }
        return sheet;
    }

    /**
     * Returns the anchor cell of each merged range, grouped by its top row, reusing the parsed
     * data cell at the anchor (flagged as span) or a new empty one. Example: row 2, col 1,
     * rowCount 2, colCount 3 adds ids 2_1 to 2_3 and 3_1 to 3_3 to existIdSet.
     */
    private static Map<Integer, List<Cell>> parseSpans(Sheet sheet, Map.Entry<String, LinkedHashMap> entry, Map<String, Cell> dataMap, Set<String> existIdSet) {
        Map<Integer, List<Cell>> rowMap = new HashMap<>(16);
        JSONArray spans = (JSONArray) entry.getValue().get("spans");
        for (int i = 0; spans != null && i < spans.size(); i++) {
            JSONObject jon = (JSONObject) spans.get(i);
            Integer row = jon.getInteger("row");
            Integer rowCount = jon.getInteger("rowCount");
            Integer col = jon.getInteger("col");
            Integer colCount = jon.getInteger("colCount");
            Cell cell = dataMap.get(row + "_" + col);
            if (cell == null) {
                cell = new Cell();
            } else {
                cell.setSpan(true);
            }
            cell.setSheetId(sheet.getId());
            cell.setRow(row);
            cell.setRowCount(rowCount);
            cell.setCol(col);
            cell.setColCount(colCount);
            // getOrDefault hands back a fresh list for a new row, so the put below is what stores
            // it.
            List<Cell> listCell = rowMap.getOrDefault(row, new ArrayList<>());
            listCell.add(cell);
            rowMap.put(row, listCell);
            //存起来 后面无内容的时候补全所有的单元格
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    existIdSet.add((row + rowIndex) + "_" + (colIndex + col));
                }
            }
        }
        return rowMap;
    }

    /**
     * Lists merged ranges as bare cells with only position and size set; unlike parseSpans it
     * reads no data and sets no sheet id.
     */
    public static List<Cell> getSpanCell(Map.Entry<String, LinkedHashMap> entry) {
        List<Cell> list = new ArrayList<>();
        JSONArray spans = (JSONArray) entry.getValue().get("spans");
        for (int i = 0; spans != null && i < spans.size(); i++) {
            JSONObject jon = (JSONObject) spans.get(i);
            Integer row = jon.getInteger("row");
            Integer rowCount = jon.getInteger("rowCount");
            Integer col = jon.getInteger("col");
            Integer colCount = jon.getInteger("colCount");
            Cell cell = new Cell();
            cell.setRow(row);
            cell.setRowCount(rowCount);
            cell.setCol(col);
            cell.setColCount(colCount);
            list.add(cell);
        }
        return list;
    }

    /**
     * Reads the sheet's dataTable into cells grouped by row number in JSON key order, setting only
     * row, column, text and style; no ids, sheet id, spans or padding cells are added. A
     * non-numeric row key becomes 0, so such a row replaces row 0 in the result. The sheet must
     * have a "data" object.
     */
    public static Map<Integer, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> entry, Map<String, Style> styleMap) {
        Map<Integer, List<Cell>> cellMap = new LinkedHashMap<>();
        //过滤出dataTable这一层
        JSONObject data = (JSONObject) entry.getValue().get("data");
        JSONObject dataTable = (JSONObject) data.get("dataTable");
        if (dataTable != null) {
            //开始获取所有的行数
            Set<String> keySet = dataTable.keySet();
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                Integer rownum = getInteger(key);
                JSONObject colObject = (JSONObject) dataTable.get(key);
                //遍历列
                Set<String> colKeySet = colObject.keySet();
                Iterator<String> colIt = colKeySet.iterator();
                List<Cell> list = new ArrayList<>(colKeySet.size());
                while (colIt.hasNext()) {
                    String colKey = colIt.next();
                    Integer colNum = getInteger(colKey);
                    JSONObject col = (JSONObject) colObject.get(colKey);
                    Object valObj = col.get("value");
                    Cell cell = new Cell();
                    cell.setRow(rownum);
                    cell.setCol(colNum);
                    if (valObj != null) {
                        //控制富文本解析
                        /**
                         * \"{"richText":{"text":"example_text","fonts":[{"start":0,"count":12,"font":"Microsoft YaHei,30,bold,italic"}]}}\"
                         * =》{"text":"example_text","fonts":[{"start":0,"count":12,"font":"Microsoft YaHei,30,bold,italic"}]}
                         * */
                        handleCellRichText(valObj, cell);
                    }
                    parseCellStyle(styleMap, cell, col.getString("style"));
                    list.add(cell);
                }
                cellMap.put(rownum, list);
            }
        }
        return cellMap;
    }


    /**
     * Variant keyed by row text. Rows are visited in numeric order and cell comments are attached.
     * A row holding a "${id#...}" placeholder whose id is in dynRowList is stored under "dynRow#"
     * plus its row number, with one extra marker cell.
     */
    public static Map<String, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> entry, Map<String, Style> styleMap,List<String> dynRowList) {
        Map<String, List<Cell>> cellMap = new LinkedHashMap<>();
        //过滤出dataTable这一层
        JSONObject data = (JSONObject) entry.getValue().get("data");
        JSONObject dataTable = (JSONObject) data.get("dataTable");
        if (dataTable != null) {
            //批注获取
            JSONArray comments = (JSONArray) entry.getValue().get("comments");
            // Comments are keyed "rowIndex_colIndex" to match the row and column numbers below;
            // Collectors.toMap throws IllegalStateException when two comments share a cell.
            Map<String, String> commentsMap = EmptyCheckUtils.isNotEmpty(comments) ?
                    comments.stream().map(a -> (JSONObject) a).collect(Collectors.toMap(a -> a.get("rowIndex") + "_" + a.get("colIndex"), b -> (String) b.get("text")))
                    : new HashMap<>(0);
            //开始获取所有的行数
            List<Integer> keyList = dataTable.keySet().stream().map(TemplateShowUtils::getInteger).sorted().collect(Collectors.toList());
            for(Integer key :keyList){
                int rownum =key;
                JSONObject colObject = (JSONObject) dataTable.get(key.toString());
                //遍历列
                Set<String> colKeySet = colObject.keySet();
                Iterator<String> colIt = colKeySet.iterator();
                List<Cell> list = new ArrayList<>(colKeySet.size());
                String dynamicRowNo = null;
                while (colIt.hasNext()) {
                    String colKey = colIt.next();
                    Integer colNum = getInteger(colKey);
                    JSONObject col = (JSONObject) colObject.get(colKey);
                    Object valObj = col.get("value");
                    Cell cell = new Cell();
                    cell.setRow(rownum);
                    cell.setCol(colNum);
                    if(commentsMap.containsKey(rownum + "_" + colNum)){
                        cell.setComment(commentsMap.get(rownum + "_" + colNum));
                    }
                    if (valObj != null) {
                        //控制富文本解析
                        /**
                         * \"{"richText":{"text":"example_text","fonts":[{"start":0,"count":12,"font":"Microsoft YaHei,30,bold,italic"}]}}\"
                         * =》{"text":"example_text","fonts":[{"start":0,"count":12,"font":"Microsoft YaHei,30,bold,italic"}]}
                         * */
                        String content = valObj.toString();
                        // Example: "${tab1#amount}" starts with "${", ends with "}" and has its
                        // last '#' at 6, so dynRowNo is "tab1"; the > 1 test keeps the '#' after
                        // the "${". When several cells in a row match, the last one read decides
                        // the row's id.
                        if(content.startsWith("${") && content.endsWith("}") && content.lastIndexOf('#') > 1){
                            String dynRowNo =content.substring(2,content.lastIndexOf('#'));
                            if(dynRowList.contains(dynRowNo)){
                                dynamicRowNo = dynRowNo;
                            }
                        }
                        handleCellRichText(valObj, cell);
                    }
                    parseCellStyle(styleMap, cell, col.getString("style"));
                    list.add(cell);
                }
                if(StringUtils.isNotBlank(dynamicRowNo)){
                    // The marker cell sits at a column index equal to the number of column entries
                    // in this row, e.g. 3 for keys 0, 1 and 5, and carries "dynRow#" plus the
                    // matched id as its text.
                    int colNum = colKeySet.size();
                    Cell cell = new Cell();
                    cell.setRow(rownum);
                    cell.setCol(colNum);
                    cell.setText("dynRow#"+dynamicRowNo);
                    list.add(cell);
                    cellMap.put("dynRow#"+rownum, list);

                }else {
                    cellMap.put(rownum+"", list);

                }
            }
        }
        return cellMap;
    }

    /**
     * 解析单元格样式
     *
     * @param styleMap
     * @param cell
     * @param style
     */
    public static void parseCellStyle(Map<String, Style> styleMap, Cell cell, String style) {
        if (style == null || null == cell) {
            return;
        }
        // The style value is first taken as a name in styleMap; named styles from parseStyles
        // carry only name, alignments and formatter.
        cell.setStyle(styleMap.get(style));
        try {
            //todo 对于column和row也存在一些样式定义 比如宽度,以及一些特殊的column row属性，需要通过json字符串处理
            if (cell.getStyle() == null) {
                // With no named match, the same string is parsed as an inline JSON style that also
                // fills lock, font, borders and colours; a parse failure is only logged and leaves
                // the style null.
                JSONObject jj = JSON.parseObject(style);
                Style style1 = new Style();
                style1.sethAlign(jj.getInteger("hAlign"));
                style1.setvAlign(jj.getInteger("vAlign"));
                style1.setLocked(jj.getBoolean("locked"));
                style1.setFormatter(jj.getString("formatter"));
                style1.setFont(jj.getString("font"));
                style1.setBorderRight((Map) jj.get("borderRight"));
                style1.setBorderLeft((Map) jj.get("borderLeft"));
                style1.setBorderTop((Map) jj.get("borderTop"));
                style1.setBorderBottom((Map) jj.get("borderBottom"));
                style1.setBackColor(jj.getString("backColor"));
                style1.setForeColor(jj.getString("foreColor"));
                cell.setStyle(style1);
            }
        } catch (Exception e) {
            LOGGER.error("getDataCell style json parse error" + e);
        }
    }

    /**
     * 解析单元格内容
     *
     * @param valObj
     * @param cell
     */
    public static void handleCellRichText(Object valObj, Cell cell) {
        if (null == valObj || null == cell) {
            return;
        }
        // After StringUtil.escapeText, content containing both "richText" and "text" is parsed as
        // a JSON map and only its top-level "text" entry is kept, a blank entry giving null text;
        // other content becomes the text as is. A parse failure is logged and the text stays
        // unset.
        String content = valObj.toString();
        content = StringUtil.escapeText(content);
        if (content.contains("richText") && content.contains("text")) {
            try {
                Map<String, Object> map = JsonUtil.fromJson(content, Map.class);
                cell.setText(StringUtils.isNotBlank(map.get("text")) ? map.get("text").toString() : null);
            } catch (Exception e) {
                LOGGER.error("parseData parse cell content error:" + e);
            }
        } else {
            cell.setText(content);
        }
    }

    /**
     * 解析Column
     */
    public static List<Integer> parseColumns(Map.Entry<String, LinkedHashMap> entry, int colNums) {
        List<Integer> dataMap = new ArrayList<>();
        JSONArray columns = (JSONArray) entry.getValue().get("columns");
        // Yields one width per column for at most colNums columns, and never more than the columns
        // array holds, so the list can be shorter than colNums. Example: [{size:80},{},{size:-5}]
        // with colNums 3 gives [80, 1, 1].
        for (int i = 0; columns != null && i < columns.size() && i<colNums; i++) {
            JSONObject jon = (JSONObject) columns.get(i);
            Integer size = 1;
            //size缺失或为负数时取1
            if (jon != null && jon.getInteger("size") != null) {
                size = jon.getInteger("size");
                if (size < 0) {
                    size = 1;
                }
            }
            dataMap.add(size);
        }
        return dataMap;
    }


    /**
     * 解析数据
     */
    private static Map<String, Cell> parseData(Sheet sheet, Map.Entry<String, LinkedHashMap> entry, Map<String, Style> styleMap) {
        // Returns every dataTable cell keyed by its raw "row_col" id, e.g. "3_5", the format the
        // grid loop and parseSpans look up; row and column fields are left for those callers to
        // set. The sheet must have a "data" object.
        Map<String, Cell> dataMap = new HashMap<>(16);
        JSONObject data = (JSONObject) entry.getValue().get("data");
        JSONObject dataTable = (JSONObject) data.get("dataTable");
        if (dataTable == null) {
            return dataMap;
        }
        //获取所有的行数
        Set<String> keySet = dataTable.keySet();
        Iterator<String> it = keySet.iterator();
        //遍历行
        while (it.hasNext()) {
            //保存行主键
            String key = it.next();
            // The +1 turns the zero-based key into a count: row key "7" makes rowNum at least 8
            // and column key "4" makes colNum at least 5, so the grid reaches the stored cells.
            // Non-numeric keys count as 0.
            Integer rownum = getInteger(key) + 1;
            if (rownum > sheet.getRowNum()) {
                sheet.setRowNum(rownum);
            }
            JSONObject colObject = (JSONObject) dataTable.get(key);
            //遍历列
            Set<String> colKeySet = colObject.keySet();
            Iterator<String> colIt = colKeySet.iterator();
            while (colIt.hasNext()) {
                //保存列主键
                String colKey = colIt.next();
                Integer colNum = getInteger(colKey) + 1;
                if (colNum > sheet.getColNum()) {
                    sheet.setColNum(colNum);
                }
                JSONObject col = (JSONObject) colObject.get(colKey);
                Object valObj = col.get("value");
                Cell cell = new Cell();
                cell.setSheetId(sheet.getId());
                cell.setId(key + "_" + colKey);
                if (valObj != null) {
                    //控制富文本解析
                    /**
                     * "{"richText":{"text":"example_text","fonts":[{"start":0,"count":12,"font":"Microsoft YaHei,30,bold,italic"}]}}\"
                     * =》{"text":"example_text","fonts":[{"start":0,"count":12,"font":"Microsoft YaHei,30,bold,italic"}]}
                     * */
                    handleCellRichText(valObj, cell);
                    // Entity ids are derived only after the text is set, because parseCellEntityId
                    // reads the cell text.
                    parseCellEntityId(cell);
                }
                parseCellStyle(styleMap, cell, col.getString("style"));
                // Tip settings are copied only when the cell JSON carries a cellTipParam object.
                parseCellTip(cell, (Map) col.get("cellTipParam"));
                dataMap.put(cell.getId(), cell);
            }
        }

        //如果行数少于dataTable解析的行数，按照dataTable为准
        if (sheet.getRowNum() < keySet.size()) {
            // Keeps rowNum at least equal to the number of row entries, which can exceed the
            // highest index when non-numeric keys all fall to 0.
            sheet.setRowNum(keySet.size());
        }
        return dataMap;
    }

    /**
     * 解析实体ID
     *
     * @param cell
     */
    private static void parseCellEntityId(Cell cell) {
        if (null==cell) {
            return;
        }
        // The entity id is the part before the first '#' of a placeholder key, set only when
        // StringUtil.isContainChinese is false for the whole text. Example: "${tax#amount}" gives
        // "tax", and bare "tax#amount" gives "tax" too. With several placeholders, the last one
        // holding a '#' wins.
        String text = cell.getText();
        if (StringUtils.isBlank(text)) {
            return;
        }
        if (text.contains("${")) {
            // Splitting on "${" leaves each placeholder at the start of a piece; index > 0 skips
            // pieces with no '}' and empty keys such as "${}".
            String[] str = text.split("\\$\\{");
            for(String s : str){
                int index = s.indexOf('}');
                if(index>0){
                    String cellKey = s.substring(0,index);
                    if(!StringUtil.isContainChinese(text) && cellKey.contains("#") && cellKey.split("#").length>0){
                        cell.setEntityId(cellKey.split("#")[0]);
                    }
                }
            }

        } else if (!StringUtil.isContainChinese(text) && text.contains("#") && text.split("#").length > 0) {
            cell.setEntityId(text.split("#")[0]);
        }
    }

    /**
     * 解析样式
     */
    public static Map<String, Style> parseStyles(JSONObject json) {
        // Maps each namedStyles entry by name, keeping only alignment and formatter. A later entry
        // with the same name replaces the earlier one, and a missing array yields an empty map.
        Map<String, Style> dataMap = new HashMap<>(16);
        JSONArray namedStyles = json.getJSONArray("namedStyles");
        for (int i = 0; namedStyles != null && i < namedStyles.size(); i++) {
            JSONObject jon = (JSONObject) namedStyles.get(i);
            String name = jon.getString("name");
            Integer hAlign = jon.getInteger("hAlign");
            Integer vAlign = jon.getInteger("vAlign");
            String formatter = jon.getString("formatter");
            Style style = new Style();
            style.setName(name);
            style.sethAlign(hAlign);
            style.setvAlign(vAlign);
            style.setFormatter(formatter);
            dataMap.put(name, style);
        }
        return dataMap;
    }


    /**
     * Parses a decimal key; any failure, null included, gives 0, so odd keys fold into row or
     * column 0 instead of aborting the parse.
     */
    private static Integer getInteger(String str) {
        try {
            return Integer.valueOf(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 判断sheet是否可见
     */
    public static boolean isSheetInvisible(Map.Entry<String, LinkedHashMap> entry) {
        // A Boolean flag hides the sheet only when false. Any other non-null value hides it unless
        // its text is "1", so a value of 0 hides it. A missing flag means the sheet is shown.
        if (entry.getValue().get("visible") instanceof Boolean) {
            Boolean visible = (Boolean) entry.getValue().get("visible");
            if (visible != null && !visible) {
                return true;
            }
            return false;
        }
        if (entry.getValue().get("visible") != null) {
            Boolean visible = "1".equals(entry.getValue().get("visible").toString());
            return !visible;
        }
        return false;
    }

    /**
     * Also hides sheets whose key in the sheets object, not their display name, is listed in
     * hideSheets.
     */
    public static boolean isSheetInvisible(Map.Entry<String, LinkedHashMap> entry, List<String> hideSheets) {
        if(CollectionUtils.isNotEmpty(hideSheets)&&hideSheets.contains(entry.getKey())){
            return true;
        }
        return isSheetInvisible(entry);
    }

    /**
     * 获取sheet页对应的模板
     * @param jsonString
     */
    public static LinkedHashMap<String, LinkedHashMap> getTemplateSheetMapFromJsonString(String jsonString) {
        // Empty text gives an empty map. The sheets object is serialised and read back into a
        // LinkedHashMap to keep its JSON key order. The casts to JSONObject and JSONArray
        // elsewhere in this class rely on the nested values parsed here being of those types.
        if(StringUtils.isEmpty(jsonString)){
            return new LinkedHashMap<>();
        }
        JSONObject sheets = JSONObject.parseObject(jsonString).getJSONObject("sheets");
        return JSON.parseObject(sheets.toJSONString(), new TypeReference<LinkedHashMap<String, LinkedHashMap>>() {
        });
    }

    /**
     * 获取实体属性@字段映射关系
     * @param sheets
     * @return
     */
    public static Map<String, String> getMetadataNumberMap(List<Sheet> sheets){
        // Merges every sheet's entity map into one; for an id present in several sheets, the first
        // sheet in list order wins.
        return sheets.stream().flatMap(v->v.getEntityMap().entrySet().stream())
                .collect(Collectors.toMap(k->k.getKey(),v->v.getValue(),(k1,k2)->k1));
    }

    /**
     * Scans every cell and looks up its text, passed through StringUtil.getMatchContent, in
     * fieldMap. For a found field on a styled cell it records a FormulaVo keyed by field id, with
     * formula type "3", the formatter as cell type and empty content and name. A later cell for
     * the same field replaces an earlier one, and unstyled cells add nothing.
     */
    public static Map<String, FormulaVo> convertSpreadFormatter(List<Sheet> sheetList, Map<String, EntityField> fieldMap) {
        Map<String, FormulaVo> cellTypeFormulaMap = new HashMap<>();
        if (EmptyCheckUtils.isNotEmpty(sheetList)) {
            for (Sheet sheet : sheetList) {
                for (List<Cell> cellList : sheet.getRowList()) {
                    for (Cell cell : cellList) {
                        EntityField entityField = fieldMap.get(StringUtil.getMatchContent(cell.getText()));
                        if (EmptyCheckUtils.isNotEmpty(entityField)) {
                            FormulaVo vo = new FormulaVo();
                            if (EmptyCheckUtils.isNotEmpty(cell.getStyle())) {
                                vo.setCellType(cell.getStyle().getFormatter());
                                vo.setFormulaType("3");
                                vo.setFormulaKey(entityField.getFieldId());
                                vo.setContent("");
                                vo.setFormulaName("");
                                cellTypeFormulaMap.put(entityField.getFieldId(), vo);
                            }

                        }
                    }
                }
            }
        }
        return cellTypeFormulaMap;
    }

    /**
     * Collects the cell key of each cell that has an entity id, as both key and value, so repeated
     * keys collapse into one entry.
     */
    public static Map<String, String> getTemplateKeys(List<Sheet> sheets) {
        Map<String, String> keys = new HashMap<>();
        for (Sheet sheet:sheets){
            List<List<Cell>> rowList = sheet.getRowList();
            for (List<Cell> cells:rowList){
                for (Cell cell: cells){
                    if (EmptyCheckUtils.isNotEmpty(cell.getEntityId())){
                        keys.put(cell.getCellKey(),cell.getCellKey());
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Copies tip text and enable flag to the cell only when both are present; a missing map or
     * either missing value leaves the cell unchanged.
     */
    public static void parseCellTip(Cell cell, Map<String,Object> cellTipParam){
        if (cellTipParam == null){
            return;
        }
        String cellTipText = (String) cellTipParam.get("cellTipText");
        Boolean enableCellTip = (Boolean) cellTipParam.get("enableCellTip");
        if (enableCellTip != null && cellTipText != null) {
            try {
                cell.setCellTipMessage(cellTipText);
                cell.setEnableCellTip(enableCellTip);
            } catch (Exception e) {
                LOGGER.error("getDataCell cellTip json parse error" + e);
            }
        }
    }

    /**
     * 获取内层Map对象的方法。
     * @param parent 表示外层Map。
     * @param key 表示内层Map对应的键。
     * @return 如果key对应的值是内层Map，则返回该Map；if key对应的值为null，则返回null。
     * @throws IllegalArgumentException if key对应的值不是一个内层Map。
     */
    public static Map<String, Object> getNestedMap(Map<String, Object> parent, String key) {
        // The null results let callers chain lookups: a missing level anywhere makes every later
        // call return null instead of throwing; only a present value that is not a Map throws.
        if (parent == null) {
            return null;
        }

        Object value = parent.get(key);
        if (value == null) {
            return null;
        }

        if (value instanceof Map) {
            // The cast returns the same map object held by the parent, so writes through it change
            // the parent tree; handleParseSpreadJsonForCellTip relies on that.
            return (Map<String, Object>) value;
        } else {
            throw new IllegalArgumentException(key + " does not map to a Map<String, Object>");
        }
    }


    /**
     * Collects every cell's cellTipParam under createKeyForCellTip keys, using the sheet's key in
     * the sheets object and the raw row and column keys. Entries go into the given map, but an
     * empty or null map is replaced by a new one, so callers must use the return value.
     */
    public static Map<String, Object> parseCellTipFromJson(String json, Map<String,Object> cellTipMap) {
        // 从JSON字符串加载Workbook数据
        JSONObject jsonObj = JSONObject.parseObject(json);
        Map<String, Object> sheets = getNestedMap(jsonObj, "sheets");
        if (EmptyCheckUtils.isEmpty(cellTipMap)){
            cellTipMap = new HashMap<>();
        }
        if (sheets != null) {
            //遍历sheet表
            for (Map.Entry<String, Object> sheet : sheets.entrySet()) {
                String sheetName = sheet.getKey();
                // A sheet without a data or dataTable object contributes nothing.
                Map<String, Object> sheetData = getNestedMap((Map) sheet.getValue(), "data");
                Map<String, Object> dataTable = null;
                if (sheetData != null) {
                    dataTable = getNestedMap(sheetData, "dataTable");
                }
                if(dataTable != null) {
                    //行遍历
                    for (Map.Entry<String, Object> rowDataEntry : dataTable.entrySet()) {
                        String selectedRow = rowDataEntry.getKey();
                        Map<String, Object> colData = (Map<String, Object>) rowDataEntry.getValue();
                        //列遍历
                        for (Map.Entry<String, Object> cellDataEntry : colData.entrySet()) {
                            String selectedCol = cellDataEntry.getKey();
                            Map<String, Object> cellData = (Map<String, Object>) cellDataEntry.getValue();
                            Map<String, Object> cellTipParam = (Map<String, Object>) cellData.get("cellTipParam");
                            // Cells with no or empty cellTipParam are skipped; the stored text or
                            // flag may still be null.
                            if(EmptyCheckUtils.isEmpty(cellTipParam)){
                                continue;
                            }
                            String tipMessage = (String) cellTipParam.get("cellTipText");
                            Boolean enableCellTip = (Boolean) cellTipParam.get("enableCellTip");
                            // 拼接数据
                            Map<String, Object> singleCellTipMap = createSingleCellTipMap(selectedCol, selectedRow, enableCellTip, tipMessage, sheetName);
                            // 给每个单元格提示map设置一个key
                            String keyForCellTip = createKeyForCellTip(sheetName, selectedRow, selectedCol);
                            // 放入cellTipMap
                            cellTipMap.put(keyForCellTip, singleCellTipMap);
                        }
                    }
                }
            }
        }
        return cellTipMap;
    }

    /**
     * Row and column stay strings so handleParseSpreadJsonForCellTip can use them directly as
     * dataTable keys.
     */
    private static Map<String, Object> createSingleCellTipMap(String selectedCol, String selectedRow, Boolean enableCellTip, String tipMessage, String sheetName) {
        Map<String, Object> singleCellTipMap = new HashMap<>();
        singleCellTipMap.put("selectedCol", selectedCol);
        singleCellTipMap.put("selectedRow", selectedRow);
        singleCellTipMap.put("enableCellTip", enableCellTip);
        singleCellTipMap.put("tipMessage", tipMessage);
        singleCellTipMap.put("selectedSheetName", sheetName);
        return singleCellTipMap;
    }

    /**
     * Example: sheet "Sheet1", row "3" and column "2" give "Sheet1#3#2#cellTip".
     */
    public static String createKeyForCellTip(String sheetName, String selectedRow, String selectedCol) {
        return sheetName + "#" + selectedRow + "#" + selectedCol + "#cellTip";
    }




    /**
     * Writes each collected tip back into the workbook JSON and returns it as text, or null when
     * either input is empty. Each entry replaces the cellTipParam of the cell at its sheet, row
     * and column. Entries whose cell is absent are skipped without error.
     */
    public static String handleParseSpreadJsonForCellTip(Map<String, Object> cellTipsMap, String spreadJson) {
        // 判断映射关系是否为空
        if(EmptyCheckUtils.isEmpty(cellTipsMap)){
            return null;
        }
        // 数据空判断
        if(EmptyCheckUtils.isEmpty(spreadJson)){
            return null;
        }
        JSONObject json = JSONObject.parseObject(spreadJson);
        // workbook -> sheets -> sheet -> data -> dataTable -> row_col -> value -> cellTipParam (row，col，cellTip)
        for (Map.Entry<String, Object> entry : cellTipsMap.entrySet()) {
            Map<String, Object> singleCellTipMap = (Map<String, Object>) entry.getValue();
            // 获取单元格条件
            String selectedCol = (String) singleCellTipMap.get("selectedCol");
            String selectedRow = (String) singleCellTipMap.get("selectedRow");
            Boolean enableCellTip = (Boolean) singleCellTipMap.get("enableCellTip");
            String tipMessage = (String) singleCellTipMap.get("tipMessage");
            String sheetName = (String) singleCellTipMap.get("selectedSheetName");

            // 从 json 中逐级获取嵌套映射
            Map<String, Object> sheets = getNestedMap(json, "sheets");
            // 获取特定 sheet 下的嵌套场景值
            Map<String, Object> sheet = getNestedMap(sheets, sheetName);
            // Every entry walks sheets, sheet, data, dataTable, row and column again; a missing
            // level makes getNestedMap return null down the chain, so cellData ends up null
            // instead of throwing.
            Map<String, Object> sheetData = getNestedMap(sheet, "data");
            Map<String, Object> dataTable = getNestedMap(sheetData, "dataTable");

            Map<String, Object> rowData = getNestedMap(dataTable, selectedRow);
            Map<String, Object> cellData = getNestedMap(rowData, selectedCol);
            // 数据修改
            if (cellData != null) {
                Map<String, Object> cellTipParam = new HashMap<>(1);
                cellTipParam.put("enableCellTip", enableCellTip);
                cellTipParam.put("cellTipText", tipMessage);

                // cellData is the live map inside json, so this put changes what toJSONString
                // returns below; the new map holds only the two tip fields.
                cellData.put("cellTipParam", cellTipParam);
            }
        }
        return json.toJSONString();
    }

}
