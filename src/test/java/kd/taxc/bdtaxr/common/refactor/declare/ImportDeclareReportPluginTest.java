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

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.util.ExcelUtils;

/** Job 3: the import dialog: template list and download, wizard steps, upload and remove, a file of another template refused. */
public class ImportDeclareReportPluginTest {

    private FormView dialog;

    @Before
    public void setUp() {
        TemplateData.load();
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

    /** A file made from the import template with its template id cell set, uploaded as a temp file. */
    private static Map<String, Object> upload(String name, String templateId) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = TemplateShowUtils.getbuildExcel(TemplateShowUtils.BUILD_IMPORT, TemplateData.TEMPLATE_ID);
             Workbook wb = ExcelUtils.getWorkbook(in)) {
            wb.getSheet(TemplateShowUtils.HIDDEN_SHEET_NAME).getRow(0).getCell(0).setCellValue(templateId);
            wb.write(out);
        }
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 5000);
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        file.put("name", name);
        file.put("uid", name);
        return file;
    }

    @Test
    public void stepsUploadAndAFileOfAnotherTemplate() throws Exception {
        assertEquals("增值税申报表2024", dialog.getModel().getValue("textfield", 0));
        assertEquals("zzsybnsr", dialog.getModel().getValue("selecttype"));
        EntryGrid grid = dialog.getControl("entryent");
        grid.userHyperLinkClick("download", 0);
        assertTrue(dialog.getMessages().stream().anyMatch(m -> m.startsWith("url opened") && m.endsWith("增值税申报表2024.xlsx")));

        // the only template is selected when bound
        assertEquals(0, grid.getSelectRows()[0]);
        grid.selectRows(new int[0], -1);
        dialog.click("next");
        assertTrue(dialog.getMessages().contains("error: 请选择需要导入的模板类型"));
        grid.selectRows(new int[]{0}, 0);
        dialog.click("next");
        assertEquals(Boolean.TRUE, dialog.isVisible("twostepflex"));
        assertEquals(Boolean.FALSE, dialog.isVisible("onestepflex"));
        dialog.click("back");
        assertEquals(Boolean.TRUE, dialog.isVisible("onestepflex"));

        dialog.click("btnok");
        assertTrue(dialog.getMessages().contains("error: 请选择上传文件"));
        AttachmentPanel panel = dialog.getControl("attachmentpanelap");
        Map<String, Object> stray = upload("多余.xlsx", "500");
        panel.userUpload(Arrays.asList(stray, upload("其他模板.xlsx", "999")));
        panel.userRemove(stray);
        dialog.click("btnok");
        assertTrue(String.valueOf(dialog.getMessages()), dialog.getMessages().contains(
                "error: 【其他模板.xlsx】导入失败。错误信息：导入文件与所选模板不一致，请下载所选模板填写后再导入\r\n"));
        assertFalse(dialog.getMessages().stream().anyMatch(m -> m.contains("多余.xlsx")));
    }
}
