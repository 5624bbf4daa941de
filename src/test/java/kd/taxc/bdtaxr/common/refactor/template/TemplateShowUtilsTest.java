/*
 * Tests TemplateShowUtils on template 500 from TemplateData, with its dynamic row filled by
 * DetailRowsPlugin and a cell-type formula for the tax period. One test renders HTML, one builds
 * an import workbook and reads it back, and one exports a saved declaration. The HTML and export
 * tests also run the TemplateShowUtils of the taxdeclare package on the same data. Those runs show
 * that its output places only row 1's placeholder, or the rows as written in the template, and
 * does not expand the dynamic row.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.ExcelUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateShowUtilsTest {

    @Before
    public void setUp() {
        TemplateData.load();
    }

    @Test
    public void rendersADeclarationAsHtmlWithItsDynamicRows() {
        // Saves two invoice lines for org 100, which the plugin returns as the two detail rows.
        TemplateData.saveInvoiceLines();
        Map<String, Object> param = new HashMap<>();
        param.put("orgId", TemplateData.ORG_ID);
        param.put("skssqq", "2024-01-01");
        param.put("skssqz", "2024-01-31");
        // The plugin's check needs a non-null org id, so orgId must be in the params for any rows
        // to come back.
        List<DynamicRowModel> dynRows = DynamicRowService.getDynamicRowList(TemplateData.TEMPLATE_ID, param);
        List<Sheet> sheets = SpreadUtils.getSheets(TemplateData.SPREAD_JSON, null);
        Map<String, EntityField> fieldMap = TemplateUtils.getAllEntityShow(SpreadUtils.getMetadataNumberMap(sheets));

        // Placeholders render as {{entity_row_field}}, so ${tcvat_ybnsr_fb#1#je} becomes
        // {{tcvat_ybnsr_fb_1_je}}.
        String html = TemplateShowUtils.buildSbbHtml(sheets, fieldMap, CacheFormulaService.getCellFormulas(TemplateData.TEMPLATE_ID),
                TemplateShowUtils.SHOW_TYPE_EDIT, "P1", false, false, Collections.emptyList(), dynRows);
        // both detail rows fetched by the plugin, then the total
        int row1 = html.indexOf("value=\"{{tcvat_ybnsr_fb_1_je}}\"");
        int row2 = html.indexOf("value=\"{{tcvat_ybnsr_fb_2_je}}\"");
        int total = html.indexOf("value=\"{{tcvat_nsrxx_1_hj}}\"");
        // indexOf returns -1 when text is missing, so these checks need both rows present and in
        // order ahead of the total.
        assertTrue(row1 > 0 && row2 > row1 && total > row2);
        // the title spans two columns; the tax period is a dropdown of its cell type
        assertTrue(html.contains("<td colspan=\"2\" rowspan=\"1\">增值税申报表</td>"));
        // Formula 701 gives tcvat_nsrxx#1#taxlimit cell type 2, with the items month and season
        // shown as options.
        assertTrue(html.contains("<option value=\"season\""));

        // the old copy shows one template row, read only
        String old = kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils.buildSbbHtml(sheets, fieldMap,
                CacheFormulaService.getCellFormulas(TemplateData.TEMPLATE_ID), TemplateShowUtils.SHOW_TYPE_READ, "P2", false, false,
                Collections.emptyList());
        // This buildSbbHtml takes no dynamic rows, so only the template's row 1 appears. Read mode
        // disables the inputs.
        assertTrue(old.contains("{{tcvat_ybnsr_fb_1_je}}"));
        assertFalse(old.contains("{{tcvat_ybnsr_fb_2_je}}"));
        assertTrue(old.contains("disabled=\"true\""));
    }

    @Test
    public void buildsTheImportTemplateAsExcelAndReadsItBack() throws Exception {
        // BUILD_IMPORT builds an importable workbook for the template id.
        try (InputStream in = TemplateShowUtils.getbuildExcel(TemplateShowUtils.BUILD_IMPORT, TemplateData.TEMPLATE_ID);
             Workbook wb = ExcelUtils.getWorkbook(in)) {
            assertEquals("主表", wb.getSheetName(0));
            assertEquals("附表", wb.getSheetName(1));
            // the template id kept on a hidden sheet
            int hidden = wb.getSheetIndex(TemplateShowUtils.HIDDEN_SHEET_NAME);
            assertTrue(wb.isSheetHidden(hidden));
            // The hidden sheet holds the template id as text in its first cell.
            assertEquals("500", wb.getSheetAt(hidden).getRow(0).getCell(0).getStringCellValue());
            // the tax period cell offers its combo items
            List<? extends DataValidation> validations = ((XSSFSheet) wb.getSheetAt(0)).getDataValidations();
            assertEquals(1, validations.size());
            // The one validation covers the tax period cell on row index 2.
            assertEquals(2, validations.get(0).getRegions().getCellRangeAddress(0).getFirstRow());
            // The title span becomes the main sheet's only merged region.
            assertEquals(1, wb.getSheetAt(0).getMergedRegions().size());
        }
        // Cells are keyed sheet#row#col, and the hidden sheet's id is read back under TEMPLATE_ID.
        Map<String, String> cells = TemplateShowUtils.getTemplateExcelDataMap(TemplateData.TEMPLATE_ID);
        assertEquals("应补退税额", cells.get("主表#1#0"));
        assertEquals("合计", cells.get("附表#2#0"));
        assertEquals("500", cells.get("TEMPLATE_ID#0#0"));
    }

    @Test
    public void exportsAFilledDeclarationToExcel() throws Exception {
        TemplateData.saveDeclaration();
        // Values for declaration 900 are keyed entity#row#field with the given separator, and the
        // detail row number comes from each row's ewblxh.
        Map<String, String> values = TemplateShowUtils.queryData(TemplateData.TEMPLATE_ID, "900", "#");
        assertEquals("服务", values.get("tcvat_ybnsr_fb#2#xmmc"));
        DynamicObject template = Store.byId("bdtaxr_template_main", TemplateData.TEMPLATE_ID);
        try (InputStream in = TemplateShowUtils.getDownResultExcelFile(template, values);
             Workbook wb = ExcelUtils.getWorkbook(in)) {
            Map<String, String> cells = ExcelUtils.readDataToMap(wb, false, null);
            // amounts written as shown, with their scale
            assertEquals("1,234.50", cells.get("主表#1#1"));
            // The combo value month is written as its item label.
            assertEquals("按月", cells.get("主表#2#1"));
            // the dynamic row repeated for both detail rows, the total below them
            assertEquals("货物", cells.get("附表#1#0"));
            assertEquals("服务", cells.get("附表#2#0"));
            assertEquals("200.00", cells.get("附表#2#1"));
            assertEquals("合计", cells.get("附表#3#0"));
            assertEquals("300.00", cells.get("附表#3#1"));
        }

        // the old copy exports an old template (tpo_template_old) with its type's cell formulas, values keyed by shown ids
        Rows.save("tpo_template_old", "id", 800L, "number", "VAT-OLD", "type", Rows.ref("tpo_template_type", TemplateData.TYPE_ID),
                "startdate", TemplateData.date("2024-01-01"), "content_tag", TemplateData.SPREAD_JSON);
        // This downResultExcel takes a tpo_template_old row and values keyed with _ and returns a
        // file name under BASE_PATH.
        String file = kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils.downResultExcel(
                Store.byId("tpo_template_old", 800L), null, TemplateShowUtils.queryData(TemplateData.TEMPLATE_ID, "900", "_"));
        try (InputStream in = new java.io.FileInputStream(TemplateShowUtils.BASE_PATH + file);
             Workbook wb = ExcelUtils.getWorkbook(in)) {
            Map<String, String> cells = ExcelUtils.readDataToMap(wb, false, null);
            // The total stays at row 2 here, because this export keeps the template's rows without
            // repeating the dynamic row.
            assertEquals("按月", cells.get("主表#2#1"));
            assertEquals("货物", cells.get("附表#1#0"));
            assertEquals("合计", cells.get("附表#2#0"));
        }
    }
}
