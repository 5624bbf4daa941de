/*
 * Tests the declaration edit page, which shows a period's declaration as an embedded child sheet
 * page and drives edit, save, cancel, recalculation and the handling of imported data through it.
 * setUp saves template data, a declaration, org 100 and the old template 800. It also registers
 * the child sheet form with TaxDeclarePlugin, so the embedded page runs the real sheet plugin.
 * open asks for type 10, January 2024 and org 100. sheet takes the newest child page, so each
 * check sees the sheet that the last action opened.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.testdata.Rows;

/** 申报表编辑页：打开一个属期的申报表（内嵌申报表页面）、编辑（许可）、取消、保存、重新计税、引入数据的修改或删除 */
public class TaxDeclareEditPluginTest {

    /**
     * Form id of the edit page; the embedded sheet form is registered separately under
     * bdtaxr_declare_old.
     */
    private static final String FORM = "tcvat_declare_edit";

    @Before
    public void setUp() {
        TemplateData.load();
        TemplateData.saveDeclaration();
        Rows.save("bos_org", "id", 100L, "number", "SZ01", "name", "深圳分公司");
        Rows.save("tpo_template_old", "id", 800L, "number", "VAT-OLD", "type", Rows.ref("tpo_template_type", TemplateData.TYPE_ID),
                "startdate", TemplateData.date("2024-01-01"), "content_tag", TemplateData.SPREAD_JSON);
        // Forms are cleared before the registrations below, so each test starts with just this
        // page's controls and the sheet form.
        FormView.clearForms();
        // The org field is registered as a basedata edit over bos_org.
        FormView.registerControls(FORM, Collections.singletonMap("org", "BasedataEdit:bos_org"));
        Map<String, String> controls = new HashMap<>();
        controls.put("customcontrolap", "CustomControl");
        controls.put("attachmentpanelap", "AttachmentPanel");
        // The sheet page needs its spreadsheet custom control and attachment panel registered
        // before it can be opened inside the edit page.
        FormView.registerControls("bdtaxr_declare_old", controls);
        // Registering the sheet with TaxDeclarePlugin is what lets the edit page's save reach the
        // sheet's saveClick.
        FormView.registerForm("bdtaxr_declare_old", Collections.singletonList(TaxDeclarePlugin.class.getName()));
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setAppId("tcvat");
        parameter.setCustomParam("type", "10");
        parameter.setCustomParam("skssqq", "2024-01-01");
        parameter.setCustomParam("skssqz", "2024-01-31");
        parameter.setCustomParam("orgid", "100");
        return FormView.open(parameter, new FormDataModel(FORM), Collections.singletonList(TaxDeclareEditPlugin.class.getName()), null);
    }

    /**
     * Save and cancel open a fresh sheet as a new child, so the last child is always the current
     * one.
     */
    private static FormView sheet(FormView view) {
        List<FormView> children = view.getChildren();
        return children.get(children.size() - 1);
    }

    @Test
    public void periodOpenedEditedSavedAndRecalculated() {
        FormView view = open();
        // The first open embeds the sheet in read mode.
        assertEquals("bdtaxr_declare_old", sheet(view).getEntityId());
        assertEquals("read", sheet(view).getFormShowParameter().getCustomParams().get("operation"));

        // 编辑要组织的应用许可：许可服务拒绝，不进入编辑
        view.itemClick("edit", null);
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("许可")));
        // A refused edit opens no new sheet, so only the first child exists.
        assertEquals(1, view.getChildren().size());

        // 许可之后的步骤：改单元格，编辑页的保存调申报表页面的 saveClick
        sheet(view).customEvent("customcontrolap", "changeData", "{\"cellid\":\"tcvat_nsrxx_1_hj\",\"value\":\"1,500\",\"sheetid\":\"0\"}");
        sheet(view).customEvent("customcontrolap", "changeData", "{\"cellid\":\"tcvat_ybnsr_fb_2_je\",\"value\":\"250\",\"sheetid\":\"1\"}");
        view.itemClick("save", null);
        assertEquals("1500.00", Store.byId("tcvat_nsrxx", 900L).getString("hj"));
        // Two changed cells give two history rows.
        assertEquals(2, Store.rows("tctb_declare_his").size());
        // Saving reopens the sheet as a second child.
        assertEquals(2, view.getChildren().size());
        // 重新打开的申报表页面读到保存的全部明细行（按行号）
        Map<String, String> reopened = CacheUtils.getInstance().getDataResult(sheet(view).getPageCache());
        assertEquals("货物", reopened.get("tcvat_ybnsr_fb#1#xmmc"));
        assertEquals("250.00", reopened.get("tcvat_ybnsr_fb#2#je"));

        // 取消编辑：重新以只读打开
        view.itemClick("cancel", null);
        // Cancel reopens the newest sheet in read mode.
        assertEquals("read", sheet(view).getFormShowParameter().getCustomParams().get("operation"));

        // 重新计税：确认后刷新计算
        view.itemClick("recalc", null);
        // Only a Yes answer to the confirmation reopens the sheet with refresh set to "true".
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("true", sheet(view).getFormShowParameter().getCustomParams().get("refresh"));
    }

    @Test
    public void importedDataModifiedOrDeletedAndRecalculated() {
        // Marks declaration 900 as imported data (datatype "2") with bill status "A", so the next
        // open asks what to do with it.
        Store.byId("tcvat_nsrxx", 900L).set("datatype", "2");
        Store.byId("tcvat_nsrxx", 900L).set("billstatus", "A");
        FormView view = open();
        assertTrue(view.getMessages().stream().anyMatch(m -> m.contains("已存在引入的申报数据")));
        // 修改数据：打开引入的数据
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("bdtaxr_declare_old", sheet(view).getEntityId());
        assertTrue(Store.byId("tcvat_nsrxx", 900L) != null);

        // 重新计税：删除引入的数据后刷新计算
        FormView again = open();
        again.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Store.byId("tcvat_nsrxx", 900L) == null);
        assertEquals("true", sheet(again).getFormShowParameter().getCustomParams().get("refresh"));
    }
}
