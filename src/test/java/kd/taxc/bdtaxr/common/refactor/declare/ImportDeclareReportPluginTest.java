/*
 * Exercises ImportDeclareReportPlugin on the bdtaxr_declare_import dialog, opened for app tcvat
 * with source declare and template type zzsybnsr. setUp loads TemplateData and opens the dialog.
 * Tests call open again after saving more templates so that the grid lists them. The upload
 * helpers build an Excel file from a template through TemplateShowUtils, write a template id into
 * the hidden sheet and any extra cells, and keep it in the temp file cache. They return the
 * url/name/uid map the attachment panel takes. The second test imports a file into a tcvat_nsrxx
 * declaration, then re-imports the same period and goes through the overwrite confirmation.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.ExcelUtils;

/** The import dialog: template list and download, wizard steps, upload and remove, a file of another template refused. */
public class ImportDeclareReportPluginTest {

    /**
     * Replaced on each open call, so after a reopen the earlier dialog is no longer used.
     */
    private FormView dialog;

    @Before
    public void setUp() {
        TemplateData.load();
        open();
    }

    private void open() {
        // Declares the fields of the entryent grid before opening. Every single quote is turned
        // into a double quote so the text parses as JSON.
        Metadata.load(JSON.parseObject("{'bdtaxr_declare_import': {'fields': {'entryent.id': {'type': 'long'}, 'entryent.typeid': {},"
                .replace('\'', '"') + "'entryent.textfield': {}, 'entryent.startdate': {}, 'entryent.enddate': {}, 'entryent.filtercondition': {}, 'entryent.download': {}}}}"
                .replace('\'', '"')));
        Map<String, String> controls = new HashMap<>();
        controls.put("attachmentpanelap", "AttachmentPanel");
        controls.put("entryent", "EntryGrid");
        controls.put("templatename", "Label");
        controls.put("selecttype", "ComboEdit");
        FormView.registerControls("bdtaxr_declare_import", controls);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bdtaxr_declare_import");
        p.setAppId("tcvat");
        p.setCustomParam("source", "declare");
        p.setCustomParam("templatetypelist", Arrays.asList("zzsybnsr"));
        dialog = FormView.open(p, new FormDataModel("bdtaxr_declare_import"),
                Collections.singletonList(ImportDeclareReportPlugin.class.getName()), null);
    }

    /** A file made from an import template with its template id cell set, uploaded as a temp file. */
    private static Map<String, Object> upload(String name, String templateId) throws Exception {
        // Builds from TemplateData.TEMPLATE_ID and fills no extra cells, so only the id cell
        // varies.
        return upload(name, TemplateData.TEMPLATE_ID, templateId, new String[0]);
    }

    /** A file made from the template (id cell set, then sheet/row/col/value cells filled), uploaded as a temp file. */
    private static Map<String, Object> upload(String name, long template, String templateId, String... cells) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The template is built as an import workbook and read back with POI through ExcelUtils.
        try (InputStream in = TemplateShowUtils.getbuildExcel(TemplateShowUtils.BUILD_IMPORT, template);
             Workbook wb = ExcelUtils.getWorkbook(in)) {
            // The id written into the first cell of the hidden sheet is checked against the
            // selected template. The first test writes 999 and gets the mismatch error.
            wb.getSheet(TemplateShowUtils.HIDDEN_SHEET_NAME).getRow(0).getCell(0).setCellValue(templateId);
            // cells is read in groups of four: sheet name, row index, column index and value. For
            // example, "主表","4","1","88.5" puts 88.5 in column 1 of row 4, the row bound to
            // bqybtse.
            for (int i = 0; i < cells.length; i += 4) {
                org.apache.poi.ss.usermodel.Row row = wb.getSheet(cells[i]).getRow(Integer.parseInt(cells[i + 1]));
                // getRow needs the row to exist already in the sheet. The main sheet template
                // declares rows 0 to 4.
                row.createCell(Integer.parseInt(cells[i + 2])).setCellValue(cells[i + 3]);
            }
            wb.write(out);
        }
        // The workbook bytes are stored under the file name, and the returned url is what the
        // attachment map carries.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 5000);
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("name", name);
        file.put("uid", name);
        return file;
    }

    @Test
    public void stepsUploadAndAFileOfAnotherTemplate() throws Exception {
        // The first grid row shows the loaded template's name, and selecttype takes the type
        // passed in.
        assertEquals("增值税申报表2024", dialog.getModel().getValue("textfield", 0));
        assertEquals("zzsybnsr", dialog.getModel().getValue("selecttype"));
        EntryGrid grid = dialog.getControl("entryent");
        // Download on row 0 is expected to open a url ending in the template name plus .xlsx.
        grid.userHyperLinkClick("download", 0);
        assertTrue(dialog.getMessages().stream().anyMatch(m -> m.startsWith("url opened") && m.endsWith("增值税申报表2024.xlsx")));

        // the only template is selected when bound
        assertEquals(0, grid.getSelectRows()[0]);
        // With the selection cleared, next is refused with an error asking for a template type.
        grid.selectRows(new int[0], -1);
        dialog.click("next");
        assertTrue(dialog.getMessages().contains("error: 请选择需要导入的模板类型"));
        grid.selectRows(new int[]{0}, 0);
        // With row 0 selected, next shows the second step and hides the first, and back brings the
        // first step back.
        dialog.click("next");
        assertEquals(Boolean.TRUE, dialog.isVisible("twostepflex"));
        assertEquals(Boolean.FALSE, dialog.isVisible("onestepflex"));
        dialog.click("back");
        assertEquals(Boolean.TRUE, dialog.isVisible("onestepflex"));

        // OK with nothing uploaded is refused with an error asking for a file.
        dialog.click("btnok");
        assertTrue(dialog.getMessages().contains("error: 请选择上传文件"));
        AttachmentPanel panel = dialog.getControl("attachmentpanelap");
        Map<String, Object> stray = upload("多余.xlsx", "500");
        // Two files are uploaded and the 500 one is removed, so only the 999 file is checked. Its
        // id does not match the selected template. The error names that file and ends in CRLF, and
        // the removed file is never mentioned.
        panel.userUpload(Arrays.asList(stray, upload("其他模板.xlsx", "999")));
        panel.userRemove(stray);
        dialog.click("btnok");
        assertTrue(String.valueOf(dialog.getMessages()), dialog.getMessages().contains(
                "error: 【其他模板.xlsx】导入失败。错误信息：导入文件与所选模板不一致，请下载所选模板填写后再导入\r\n"));
        assertFalse(dialog.getMessages().stream().anyMatch(m -> m.contains("多余.xlsx")));
    }

    /**
     * Org id shared by bos_org, bastax_taxorg and the tax main row.
     */
    private static final long ORG = 100L;

    /** A template whose main sheet carries the taxpayer number and the period, and a taxpayer with its tax main. */
    private static void mainSheetTemplateAndTaxpayer() {
        // Declares tcvat_nsrxx with a one-item combo ewblxh and the four fields the main sheet
        // binds.
        Metadata.load(JSON.parseObject(("{'tcvat_nsrxx': {'name': '增值税纳税信息', 'fields': {'ewblxh': {'type': 'combo', 'items': {'1': '第1行'}},"
                + "'nsrsbh': {'type': 'text', 'name': '纳税人识别号'}, 'skssqq': {'type': 'text', 'name': '所属期起'},"
                + "'skssqz': {'type': 'text', 'name': '所属期止'}, 'bqybtse': {'type': 'decimal', 'name': '应补退税额', 'scale': 2}}}}")
                .replace('\'', '"')));
        // Main sheet layout: row 0 holds a title, and rows 1 to 4 hold a label in column 0 and a
        // ${tcvat_nsrxx#1#field} placeholder in column 1. Uploads fill column 1 of those rows.
        String json = ("{'sheets': {'主表': {'name': '主表', 'index': 0, 'rows': [{}, {}, {}, {}, {}], 'data': {'dataTable': {"
                + "'0': {'0': {'value': '增值税申报表'}},"
                + "'1': {'0': {'value': '纳税人识别号'}, '1': {'value': '${tcvat_nsrxx#1#nsrsbh}'}},"
                + "'2': {'0': {'value': '所属期起'}, '1': {'value': '${tcvat_nsrxx#1#skssqq}'}},"
                + "'3': {'0': {'value': '所属期止'}, '1': {'value': '${tcvat_nsrxx#1#skssqz}'}},"
                + "'4': {'0': {'value': '应补退税额'}, '1': {'value': '${tcvat_nsrxx#1#bqybtse}'}}}}}}}").replace('\'', '"');
        // Template 501 is general, starts 2025-01-01, has type TemplateData.TYPE_ID and an empty
        // conditionjson, and keeps the sheet JSON in content_tag.
        Rows.save("bdtaxr_template_main", "id", 501L, "number", "VAT2025", "name", "增值税申报表2025",
                "type", Store.byId("tpo_template_type", TemplateData.TYPE_ID), "startdate", TemplateData.date("2025-01-01"),
                "general", true, "conditionjson", "", "content_tag", json);
        Rows.save("bos_org", "id", ORG, "number", "ORG100", "name", "深圳公司");
        // Tax org 100 is a taxpayer with the code 91440300TEST, the same value the uploaded file
        // puts in the taxpayer cell.
        DynamicObject taxOrg = Rows.save("bastax_taxorg", "id", ORG, "org", Rows.ref("bos_org", ORG), "status", "1",
                "istaxpayer", true, "unifiedsocialcode", "91440300TEST", "taxpayer", "深圳公司");
        // The tax main ties org 100 to its tax org, with status C, enabled and registered in 2020.
        Rows.save("tctb_tax_main", "orgid", Rows.ref("bos_org", ORG), "taxorg", taxOrg, "status", "C", "enable", "1",
                "taxationsys", 1L, "taxoffice", Rows.save("bd_taxoffice", "name", "深圳税务"),
                "registertime", TemplateData.date("2020-01-01"));
        // Registers the app number tcvat, the app the dialog is opened for.
        Rows.save("bos_devportal_bizapp", "id", "APP-TCVAT", "number", "tcvat");
    }

    @Test
    public void importsAFileIntoADeclarationAndAsksBeforeOverwriting() throws Exception {
        mainSheetTemplateAndTaxpayer();
        // a dynamic row and two checks of one cell, both failing for the imported amount
        Rows.save("bdtaxr_template_dynrow", "template_id", 501L, "dynrow_no", "tcvat_ybnsr_fb#1", "start_row", 1L, "seq_no", 1L);
        // One check needs more than 100 and the other less than 50. No amount meets both, so 88.5
        // gives two risk rows.
        Rows.save("tpo_formula_edit", "templateid", 501L, "formulatype", "2", "formulakey", "tcvat_nsrxx#1#bqybtse",
                "formula", "{Q[tcvat_nsrxx#1#bqybtse]} > 100", "title", "应补退税额过小", "content", "应补退税额须大于100", "checktype", "1");
        Rows.save("tpo_formula_edit", "templateid", 501L, "formulatype", "2", "formulakey", "tcvat_nsrxx#1#bqybtse",
                "formula", "{Q[tcvat_nsrxx#1#bqybtse]} < 50", "title", "应补退税额过大", "content", "应补退税额须小于50", "checktype", "1");
        // Reopened so the grid also lists template 501.
        open();
        EntryGrid grid = dialog.getControl("entryent");
        // The grid lists TemplateData's template too, so 501's row is found by id: row 0 if it
        // matches, otherwise row 1.
        int row = Long.valueOf(501L).equals(dialog.getModel().getValue("id", 0)) ? 0 : 1;
        grid.selectRows(new int[]{row}, row);
        AttachmentPanel panel = dialog.getControl("attachmentpanelap");
        // Fills the taxpayer code, the period 2025-01-01 to 2025-01-31 and the amount 88.5 into
        // column 1 of rows 1 to 4.
        panel.userUpload(Collections.singletonList(upload("一月.xlsx", 501L, "501",
                "主表", "1", "1", "91440300TEST", "主表", "2", "1", "2025-01-01", "主表", "3", "1", "2025-01-31", "主表", "4", "1", "88.5")));
        dialog.click("btnok");
        assertTrue(String.valueOf(dialog.getMessages()), dialog.getMessages().contains("success: 导入成功。"));
        assertEquals(1, Store.rows("tcvat_nsrxx").size());
        DynamicObject saved = Store.rows("tcvat_nsrxx").get(0);
        // The saved declaration carries org 100, the amount as uploaded and declarestatus editing.
        // Its risks are found through sbbid, its primary key.
        assertEquals("100", saved.getString("org"));
        assertEquals(new java.math.BigDecimal("88.5"), saved.getBigDecimal("bqybtse"));
        assertEquals("editing", saved.getString("declarestatus"));
        assertEquals(2, Store.find("bdtaxr_declare_risk", new QFilter("sbbid", "=", saved.getPkValue())).size());

        // the same period again: asked to overwrite, then saved over the first
        panel.userUpload(Collections.singletonList(upload("一月更正.xlsx", 501L, "501",
                "主表", "1", "1", "91440300TEST", "主表", "2", "1", "2025-01-01", "主表", "3", "1", "2025-01-31", "主表", "4", "1", "99")));
        // The first upload is still in the panel, so it is removed to leave only the corrected
        // file.
        panel.userRemove(panel.getAttachmentData().get(0));
        dialog.click("btnok");
        // A declaration for the same org and period exists, so OK asks for confirmation instead of
        // saving. The message names the org and ends with the sbboverridereport tag.
        assertTrue(dialog.getMessages().stream().anyMatch(m -> m.startsWith("confirm: 系统中已存在") && m.contains("【深圳公司】")
                && m.endsWith("[sbboverridereport]")));
        // Answering Yes saves over the existing row, leaving one row with 99.
        dialog.answerConfirm(MessageBoxResult.Yes);
        assertEquals(1, Store.rows("tcvat_nsrxx").size());
        assertEquals(new java.math.BigDecimal("99"), Store.rows("tcvat_nsrxx").get(0).getBigDecimal("bqybtse"));
    }
}
