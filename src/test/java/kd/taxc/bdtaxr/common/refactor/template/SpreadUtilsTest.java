/*
 * Tests SpreadUtils against TemplateData's two-sheet workbook JSON. The first test covers
 * unpacking the compressed form, reading sheets, widths, merged cells, named styles and the entity
 * of a ${entity#row#field} placeholder. It also picks a sheet by name prefix and groups data cells
 * by row with a dynamic-row marker. The second reads cell tips and writes a moved tip back into
 * the JSON.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;

public class SpreadUtilsTest {

    @Test
    public void readsTheSheetsAndDataCellsOfASpreadJson() {
        // compressed adds the base64 prefix to gzipped bytes, and getJson reverses both steps to
        // give back the exact string.
        String json = SpreadUtils.getJson(TemplateData.compressed(TemplateData.SPREAD_JSON));
        assertEquals(TemplateData.SPREAD_JSON, json);

        // A null sheet name returns every sheet, in index order.
        List<Sheet> sheets = SpreadUtils.getSheets(json, null);
        assertEquals(Arrays.asList("主表", "附表"), Arrays.asList(sheets.get(0).getName(), sheets.get(1).getName()));
        Sheet main = sheets.get(0);
        assertEquals(3, main.getRowNum());
        assertEquals(Arrays.asList(120, 90), main.getColWidthList());
        // the title spans both columns: one cell on its row
        assertEquals(1, main.getRowList().get(0).size());
        // The span on row 0 gives the title cell colCount 2, so no second cell is made for column
        // 1.
        assertEquals(2, main.getRowList().get(0).get(0).getColCount());
        Cell amount = main.getRowList().get(1).get(1);
        assertEquals("${tcvat_nsrxx#1#bqybtse}", amount.getText());
        // The cell's style name amount is resolved through namedStyles to its 0.00 formatter.
        assertEquals("0.00", amount.getStyle().getFormatter());
        assertEquals("tcvat_nsrxx", amount.getEntityId());
        Map<String, String> entities = SpreadUtils.getMetadataNumberMap(sheets);
        // The placeholders use two entities, tcvat_nsrxx and tcvat_ybnsr_fb.
        assertEquals(2, entities.size());
        assertTrue(entities.containsKey("tcvat_ybnsr_fb"));
        assertTrue(SpreadUtils.getTemplateKeys(sheets).containsKey("tcvat_nsrxx#1#taxlimit"));
        // a sheet asked for by a prefix of its name
        assertEquals("附表", SpreadUtils.getSheets(json, "附").get(0).getName());

        // data cells by row, the dynamic row marked after its cells
        LinkedHashMap<String, LinkedHashMap> sheetMap = SpreadUtils.getTemplateSheetMapFromJsonString(json);
        Map.Entry<String, LinkedHashMap> detail = sheetMap.entrySet().stream().filter(e -> "附表".equals(e.getKey())).findFirst().get();
        Map<String, List<Cell>> cells = SpreadUtils.getDataCell(detail, SpreadUtils.parseStyles(JSONObject.parseObject(json)),
                Arrays.asList("tcvat_ybnsr_fb#1"));
        // Row keys are row indexes as strings, except row 1, which is listed as a dynamic row and
        // becomes dynRow#1; the row order is kept.
        assertEquals(Arrays.asList("0", "dynRow#1", "2"), Arrays.asList(cells.keySet().toArray()));
        List<Cell> dynRow = cells.get("dynRow#1");
        assertEquals("dynRow#tcvat_ybnsr_fb#1", dynRow.get(dynRow.size() - 1).getText());
        // The comment comes from the sheet's comments entry at row 0, column 1.
        assertEquals("含税金额", cells.get("0").get(1).getComment());
        assertFalse(SpreadUtils.isSheetInvisible(detail));
    }

    @Test
    public void readsAndWritesCellTips() {
        // Tips are keyed sheet#row#col#cellTip, and cellTipText is read back as tipMessage.
        Map<String, Object> tips = SpreadUtils.parseCellTipFromJson(TemplateData.SPREAD_JSON, null);
        assertEquals(1, tips.size());
        Map<String, Object> tip = (Map<String, Object>) tips.get("附表#0#1#cellTip");
        assertEquals("按月填写", tip.get("tipMessage"));
        assertEquals(true, tip.get("enableCellTip"));

        // the tip moved to the amount cell of the main sheet
        tip.put("selectedSheetName", "主表");
        tip.put("selectedRow", "1");
        tip.put("tipMessage", "含滞纳金");
        // The selected sheet and row move the tip to 主表 row 1. The column stays 1, so the tip
        // lands on the amount cell.
        String json = SpreadUtils.handleParseSpreadJsonForCellTip(tips, TemplateData.SPREAD_JSON);
        Cell amount = SpreadUtils.getSheets(json, "主表").get(0).getRowList().get(1).get(1);
        assertEquals("含滞纳金", amount.getCellTipMessage());
        assertEquals(Boolean.TRUE, amount.getEnableCellTip());
    }
}
