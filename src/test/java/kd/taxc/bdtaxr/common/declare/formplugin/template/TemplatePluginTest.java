/*
 * Drives the template designer through its toolbar in a simulated FormView. Each test opens the
 * form with TemplatePlugin attached, clicks items, answers child forms or confirmations, and then
 * checks the spreadsheet JSON, the newest message and the rows in the Store. setUp reloads the
 * template data before every test, and it registers the spreadsheet and type controls plus three
 * child forms. A test reaches a child form opened by a click through lastChild, hands data back
 * with returnDataToParent and then closes it. Outcomes are read from the last entry of the view's
 * message list.
 */
package kd.taxc.bdtaxr.common.declare.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Spread;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.testdata.Rows;

public class TemplatePluginTest {

    /**
     * One form id keys the control registration, the opened view and the Store lookups of the
     * saved template.
     */
    private static final String FORM = "bdtaxr_template_main";

    @Before
    public void setUp() {
        // Reloading before each test matters because the tests save and delete rows in the shared
        // Store, such as the template content and formula rows 701 and 702.
        TemplateData.load();
        FormView.clearForms();
        // Maps each control key to its control type; the type field is a base-data edit over
        // tpo_template_type.
        Map<String, String> controls = new HashMap<>();
        controls.put("spreadap", "Spread");
        controls.put("type", "BasedataEdit:tpo_template_type");
        FormView.registerControls(FORM, controls);
        // the child forms the designer opens, with no plugins of their own here
        for (String child : Arrays.asList("bdtaxr_entity_select", "tpo_formula_edit", "tpo_templat_view")) {
            FormView.registerForm(child, Collections.emptyList());
        }
    }

    /**
     * Opens the designer for the template stored under TEMPLATE_ID, with TemplatePlugin as its
     * only plugin.
     */
    private static FormView openTemplate() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        return FormView.open(parameter, new FormDataModel(FORM), Collections.singletonList(TemplatePlugin.class.getName()),
                Store.copy(Store.byId(FORM, TemplateData.TEMPLATE_ID)));
    }

    /**
     * Selects a single cell, since the toolbar actions the tests click work on the current
     * selection.
     */
    private static void select(FormView view, int row, int col) {
        ((Spread) view.getControl("spreadap")).select(Collections.singletonList(row), Collections.singletonList(col));
    }

    /**
     * Returns the most recently opened child form; with no children, get(size - 1) throws and the
     * test fails.
     */
    private static FormView lastChild(FormView view) {
        List<FormView> children = view.getChildren();
        return children.get(children.size() - 1);
    }

    /**
     * Returns the newest message, whose prefix such as "success: " or "error: " tells its kind.
     */
    private static String lastMessage(FormView view) {
        List<String> messages = view.getMessages();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void opensSetsAFieldAndAFormulaViewsAndSavesATemplate() {
        FormView view = openTemplate();
        // the cells show field names, not keys
        String shown = ((Spread) view.getControl("spreadap")).getWorkbookJson();
        assertTrue(shown.contains("${增值税纳税信息#第1行#应补退税额}"));

        // an empty cell given the declaration number through the entity-select form
        select(view, 2, 0);
        view.itemClick("btn_setting", null);
        FormView entitySelect = lastChild(view);
        assertEquals("bdtaxr_entity_select", entitySelect.getEntityId());
        // Mimics what the entity-select form returns: entity id and name, both fill flags off, and
        // row and column paths whose last node carries the chosen id and text.
        Map<String, Object> picked = new HashMap<>();
        picked.put("entityid", "tcvat_nsrxx");
        picked.put("entityname", "增值税纳税信息");
        picked.put("rowfill", false);
        picked.put("columnfill", false);
        // Each path starts at a ROOT node; the row id joins the entity and the row number with
        // '#'.
        picked.put("row", Arrays.asList(node("ROOT", ""), node("tcvat_nsrxx#1", "第1行")));
        picked.put("column", Arrays.asList(node("ROOT", ""), node("billno", "申报表编号")));
        entitySelect.returnDataToParent(picked);
        entitySelect.close();
        // The cell key is built as entity#row#field, so row id tcvat_nsrxx#1 and column billno
        // give tcvat_nsrxx#1#billno.
        assertTrue(((Spread) view.getControl("spreadap")).getWorkbookJson().contains("${tcvat_nsrxx#1#billno}"));

        // its formula: the formula form opened with the cell's key; a formula without a cell key written in the cell
        select(view, 2, 0);
        view.itemClick("btn_setformula", null);
        FormView formulaForm = lastChild(view);
        assertEquals("tcvat_nsrxx#1#billno", formulaForm.getFormShowParameter().getCustomParams().get("formulakey"));
        // The calculate formula goes under the cell's key, while the cellType one carries the
        // reference C3 and a spreadsheet formula that lands in the workbook JSON.
        FormulaVo calculate = formula("tcvat_nsrxx#1#billno", "{Q[tcvat_nsrxx#1#hj]}");
        FormulaVo inCell = formula("C3", "=SUM(B2:B3)");
        Map<String, Object> formulas = new HashMap<>();
        formulas.put("calculate", calculate);
        formulas.put("cellType", inCell);
        formulaForm.returnDataToParent(formulas);
        formulaForm.close();
        // Calculation formulas are cached in the page cache under formulaCacheCal followed by the
        // cell key.
        assertNotNull(view.getPageCache().get("formulaCacheCaltcvat_nsrxx#1#billno"));
        assertTrue(((Spread) view.getControl("spreadap")).getWorkbookJson().contains("\"formula\":\"=SUM(B2:B3)\""));

        // the view: the template rendered as HTML in a new tab
        view.itemClick("btn_view", null);
        FormShowParameter shownView = lastChild(view).getFormShowParameter();
        assertEquals("tpo_templat_view", shownView.getFormId());
        // In the HTML the cell id is the key with each '#' turned into '_', so
        // tcvat_nsrxx#1#billno becomes tcvat_nsrxx_1_billno.
        assertTrue(((String) shownView.getCustomParams().get("json")).contains("cellid=\"tcvat_nsrxx_1_billno\""));

        // saved with keys again, the new field among them
        view.itemClick("btn_save", null);
        assertEquals("success: 保存成功。", lastMessage(view));
        DynamicObject saved = Store.byId(FORM, TemplateData.TEMPLATE_ID);
        // The loaded field's key tcvat_nsrxx#1#bqybtse comes back from the name shown in its cell,
        // next to the key set earlier in this test.
        assertTrue(saved.getString("content_tag").contains("${tcvat_nsrxx#1#bqybtse}"));
        assertTrue(saved.getString("content_tag").contains("${tcvat_nsrxx#1#billno}"));
        // the template's formulas follow its number
        assertEquals("VAT2024", Store.byId("tpo_formula_edit", 701L).getString("templatenum"));
    }

    @Test
    public void refusesMissingFieldsAndOverlappingPeriods() {
        FormView view = openTemplate();
        // Without a number the save stops at the required-field check and never reaches the period
        // check.
        view.getModel().setValue("number", null);
        view.itemClick("btn_save", null);
        assertEquals("error: 请输入模板编码", lastMessage(view));

        view.getModel().setValue("number", "VAT2024");
        // Saves a second template of the same type with id 503, starting 2024-07-01 and with no
        // end date; the plugin finds it overlapping the opened template and refuses the save even
        // with a number.
        Rows.save(FORM, "id", 503L, "number", "VAT2024H2", "type", Rows.ref("tpo_template_type", TemplateData.TYPE_ID),
                "startdate", TemplateData.date("2024-07-01"));
        view.itemClick("btn_save", null);
        assertEquals("error: 模板生效时间段已经有模板，请修改生效或失效日期", lastMessage(view));
    }

    @Test
    public void refusesAPeriodOverlappingAnEarlierTemplate() {
        FormView view = openTemplate();
        // The opened template now ends 2024-12-31, and the earlier template saved next ends
        // 2024-03-31; the refusal shows the two periods overlap.
        view.getModel().setValue("enddate", TemplateData.date("2024-12-31"));
        DynamicObject earlier = Rows.save(FORM, "id", 504L, "number", "VAT2023", "type", Rows.ref("tpo_template_type", TemplateData.TYPE_ID),
                "startdate", TemplateData.date("2023-01-01"), "enddate", TemplateData.date("2024-03-31"));
        view.itemClick("btn_save", null);
        assertEquals("error: 模板生效时间段已经有模板，请修改生效或失效日期", lastMessage(view));
        // With its end date cleared, the earlier template has no end, and the second save is
        // refused in the same way.
        earlier.set("enddate", null);
        view.itemClick("btn_save", null);
        assertEquals("error: 模板生效时间段已经有模板，请修改生效或失效日期", lastMessage(view));
    }

    @Test
    public void savesACopyWithTheFormulasAndDynamicRowsOfTheOriginal() {
        // Ending the original on 2024-12-31 keeps its period clear of the copy's start on
        // 2025-01-01, so the copy's save passes the overlap check.
        Store.byId(FORM, TemplateData.TEMPLATE_ID).set("enddate", TemplateData.date("2024-12-31"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        // ADDNEW status with the original's pk id makes this view a copy of that template, which
        // the assertions below show by finding the original's formulas and dynamic rows under the
        // new id.
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setPkId(TemplateData.TEMPLATE_ID);
        FormDataModel model = new FormDataModel(FORM);
        DynamicObject original = Store.byId(FORM, TemplateData.TEMPLATE_ID);
        model.getDataEntity().set("number", "VAT2025");
        model.getDataEntity().set("name", "增值税申报表2025");
        model.getDataEntity().set("type", original.get("type"));
        model.getDataEntity().set("startdate", TemplateData.date("2025-01-01"));
        model.getDataEntity().set("content_tag", original.getString("content_tag"));
        FormView view = FormView.open(parameter, model, Collections.singletonList(TemplatePlugin.class.getName()), null);

        view.itemClick("btn_save", null);
        assertEquals("success: 保存成功。", lastMessage(view));
        // The copy's id is read from the model after the save and used to find the formula and
        // dynamic-row rows that now point at it.
        Object copyId = view.getModel().getValue("id");
        DynamicObject formula = Store.find("tpo_formula_edit", new kd.bos.orm.query.QFilter("templateid", "=", copyId)).get(0);
        // The copied formula keeps its key but takes the copy's number, VAT2025.
        assertEquals("tcvat_nsrxx#1#taxlimit", formula.getString("formulakey"));
        assertEquals("VAT2025", formula.getString("templatenum"));
        DynamicObject dynRow = Store.find("bdtaxr_template_dynrow", new kd.bos.orm.query.QFilter("template_id", "=", copyId)).get(0);
        assertEquals("tcvat_ybnsr_fb#1", dynRow.getString("dynrow_no"));
    }

    @Test
    public void deletesACellsFormulaAndDownloadsTheTemplate() {
        // Formula 702 is a type-1 formula on the billno cell, created for this test only.
        Rows.save("tpo_formula_edit", "id", 702L, "templateid", TemplateData.TEMPLATE_ID, "formulatype", "1",
                "formulakey", "tcvat_nsrxx#1#billno", "formula", "{Q[tcvat_nsrxx#1#hj]}");
        FormView view = openTemplate();
        ((Spread) view.getControl("spreadap")).updataValue(Collections.singletonList(cell(2, 0, "${tcvat_nsrxx#1#billno}")));
        select(view, 2, 0);
        view.itemClick("del_calculate_formula", null);
        // The delete asks for confirmation, and answering Yes carries it out.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("success: 删除成功", lastMessage(view));
        assertEquals(null, Store.byId("tpo_formula_edit", 702L));
        // a loaded cell shows its field's name; its cell-type formula goes by the field's key
        select(view, 2, 1);
        view.itemClick("del_celltype_formula", null);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(null, Store.byId("tpo_formula_edit", 701L));

        // the downloads name the file by the template's name, a text as the saved template holds it
        view.itemClick("btn_down", null);
        assertTrue(lastMessage(view).matches("url opened: tempfile/download\\.do\\?id=.*/增值税申报表2024\\.xlsx"));
        view.itemClick("down_json", null);
        // The JSON file name joins the number and the name with nothing between them: VAT2024
        // followed by 增值税申报表2024.
        assertTrue(lastMessage(view).matches("url opened: tempfile/download\\.do\\?id=.*/VAT2024增值税申报表2024\\.json"));
    }

    /**
     * Builds one tree node in the id and text shape that the entity-select result paths use.
     */
    private static Map<String, Object> node(String id, String text) {
        Map<String, Object> node = new HashMap<>();
        node.put("id", id);
        node.put("text", text);
        return node;
    }

    /**
     * Builds one cell update in the r, c, v shape that updataValue takes.
     */
    private static Map<String, Object> cell(int r, int c, String v) {
        Map<String, Object> cell = new HashMap<>();
        cell.put("r", r);
        cell.put("c", c);
        cell.put("v", v);
        return cell;
    }

    /**
     * Builds a type-1 formula; the calculate and in-cell formulas in the first test differ only in
     * their key and text.
     */
    private static FormulaVo formula(String key, String formula) {
        FormulaVo vo = new FormulaVo();
        vo.setFormulaKey(key);
        vo.setFormula(formula);
        vo.setFormulaType("1");
        return vo;
    }
}
