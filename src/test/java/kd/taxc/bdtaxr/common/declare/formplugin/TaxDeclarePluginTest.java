/*
 * Drives the declaration page with TaxDeclarePlugin attached through the host FormView, over
 * template data and a saved declaration loaded before each test. Each test opens the page from a
 * DeclareRequestModel serialized into a custom param and fires the events the custom control would
 * send. It then checks the host log, popups, stored rows or a parent page plugin. setUp registers
 * the controls and the remark form before any page is opened.
 */
package kd.taxc.bdtaxr.common.declare.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.testdata.Rows;

/** 申报表页面（bdtaxr_declare）：按请求打开、改单元格重算、保存并写修改历史 */
public class TaxDeclarePluginTest {

    private static final String FORM = "bdtaxr_declare";

    @Before
    public void setUp() {
        TemplateData.load();
        TemplateData.saveDeclaration();
        FormView.clearForms();
        Map<String, String> controls = new HashMap<>();
        controls.put("customcontrolap", "CustomControl");
        controls.put("attachmentpanelap", "AttachmentPanel");
        FormView.registerControls(FORM, controls);
        // The remark popup needs a registered form, though it has no controls, for showAddRemark
        // to open it as a child page.
        FormView.registerForm("bdtaxr_declare_remark", Collections.emptyList());
    }

    private static FormView open() {
        return open(null);
    }

    /**
     * Declaration 900 of the test org for January 2024; the same id is the sbbid of the history
     * rows and the tcvat_nsrxx row checked after saving.
     */
    private static FormView open(String parentPageId) {
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(900L);
        request.setOrgId(TemplateData.ORG_ID);
        request.setTemplateType(String.valueOf(TemplateData.TYPE_ID));
        request.setSkssqq("2024-01-01");
        request.setSkssqz("2024-01-31");
        request.setOperation("edit");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setCustomParam("declareRequestData", JSON.toJSONString(request));
        parameter.setParentPageId(parentPageId);
        return FormView.open(parameter, new FormDataModel(FORM), Collections.singletonList(TaxDeclarePlugin.class.getName()), null);
    }

    /** 父页面插件：树节点点击时由申报表页面调用 */
    public static class TreePlugin extends kd.bos.form.plugin.AbstractFormPlugin {
        /**
         * Static so the page plugin instance and the test see one list; it lives across tests and
         * is cleared before each use.
         */
        static final List<String> CLICKED = new java.util.ArrayList<>();

        public void nodeClick(String param) {
            CLICKED.add(param);
        }
    }

    /**
     * Formula row 704 makes the hj cell a type 6 cell whose text is exactly href. That href, with
     * param A1, calls nodeClick on the parent page's TreePlugin. The same href with B2 is refused
     * with a not-configured-in-the-template error, and the parent plugin is not called again.
     */
    @Test
    public void onlyAHrefConfiguredInTheTemplateRunsAParentPluginMethod() {
        String href = "{\"plugin\":\"TreePlugin\",\"method\":\"nodeClick\",\"param\":\"A1\"}";
        Map<String, String> cellType = new HashMap<>();
        cellType.put("val", "treeclick");
        cellType.put("text", href);
        Rows.save("tpo_formula_edit", "id", 704L, "taxtype", Rows.row("tpo_template_type", "id", 11L, "number", "10"), "formulatype", "3",
                "formulakey", "tcvat_nsrxx#1#hj", "celltype", "6", "formulaname", JSON.toJSONString(cellType));
        FormShowParameter home = new FormShowParameter();
        home.setFormId("tcvat_declare_home");
        FormView parent = FormView.open(home, new FormDataModel("tcvat_declare_home"), Collections.singletonList(TreePlugin.class.getName()), null);
        FormView view = open(parent.getPageId());
        // Cleared after both pages are open, so only calls made by the events are counted.
        TreePlugin.CLICKED.clear();
        Map<String, String> args = new HashMap<>();
        args.put("hreftype", "treeclick");
        args.put("hrefpara", href);
        view.customEvent("customcontrolap", "datahref", JSON.toJSONString(args));
        assertEquals(Collections.singletonList("A1"), TreePlugin.CLICKED);

        args.put("hrefpara", href.replace("A1", "B2"));
        try {
            view.customEvent("customcontrolap", "datahref", JSON.toJSONString(args));
            // AssertionError is not a RuntimeException, so it passes the catch and fails the test
            // when no error is raised.
            throw new AssertionError("a href the template does not hold was followed");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("未在模板中配置"));
        }
        assertEquals(Collections.singletonList("A1"), TreePlugin.CLICKED);
    }

    /**
     * Returns the most recently opened child; with no children, size() - 1 is -1 and get throws.
     */
    private static FormView lastChild(FormView view) {
        List<FormView> children = view.getChildren();
        return children.get(children.size() - 1);
    }

    /**
     * Cell type 5 names the base data entity bastax_hscode with display text {name}; with row 300
     * stored, opening must still push the sheet data to the custom control.
     */
    @Test
    public void sheetWithABaseDataCellHoldingADecimalIdOpens() {
        Rows.save("tpo_formula_edit", "id", 703L, "taxtype", Rows.row("tpo_template_type", "id", 11L, "number", "10"), "formulatype", "3",
                "formulakey", "tcvat_nsrxx#1#hj", "celltype", "5", "formulaname", "{\"val\":\"bastax_hscode\",\"text\":\"{name}\"}");
        Rows.save("bastax_hscode", "id", 300L, "number", "8471", "name", "计算机");
        open();
        assertTrue(HostLog.drain().stream().anyMatch(l -> l.startsWith("[custom customcontrolap] data")));
    }

    /**
     * Runs the full edit cycle in order: open, change the total, add a remark through the popup,
     * pick base data row 31 for taxlimit, then save and check two history rows, the stored total
     * and the modified flag.
     */
    @Test
    public void sheetOpenedEditedAndSaved() {
        FormView view = open();
        assertTrue(HostLog.drain().stream().anyMatch(l -> l.startsWith("[custom customcontrolap] data")));

        // 改单元格：按字段类型格式化后重算、重画
        view.customEvent("customcontrolap", "changeData", "{\"cellid\":\"tcvat_nsrxx_1_hj\",\"value\":\"1,500\",\"sheetid\":\"0\"}");
        assertTrue(HostLog.drain().stream().anyMatch(l -> l.startsWith("[custom customcontrolap] data")));

        // 备注弹窗返回备注
        view.customEvent("customcontrolap", "showAddRemark", "{\"cellid\":\"tcvat_nsrxx_1_hj\"}");
        FormView remark = lastChild(view);
        assertEquals("bdtaxr_declare_remark", remark.getEntityId());
        Map<String, Object> returned = new HashMap<>();
        returned.put("cellid", "tcvat_nsrxx_1_hj");
        returned.put("remark", "补录合计");
        remark.returnDataToParent(returned);
        remark.close();

        // 基础资料弹窗：选中的资料写入单元格
        Rows.save("bastax_hscode", "id", 31L, "number", "8471", "name", "计算机", "startDate", TemplateData.date("2020-01-01"));
        view.customEvent("customcontrolap", "showBaseData", "{\"cellid\":\"tcvat_nsrxx_1_taxlimit\",\"baseEntityId\":\"bastax_hscode\"}");
        view.listSelect("bastax_hscode", Collections.singletonList(31L));
        assertTrue(HostLog.drain().stream().anyMatch(l -> l.contains("list rows picked: bastax_hscode [") && l.contains("8471")));

        // 保存：修改历史、申报表数据、已修改标记
        TaxDeclarePlugin plugin = (TaxDeclarePlugin) view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().get(0);
        // The request is rebuilt from the JSON the page was opened with, and refresh is turned off
        // before saveClick.
        DeclareRequestModel request = JSON.parseObject((String) view.getFormShowParameter().getCustomParams().get("declareRequestData"), DeclareRequestModel.class);
        request.setRefresh(false);
        plugin.saveClick(view.getPageCache(), request);
        List<kd.bos.dataentity.entity.DynamicObject> his = Store.find("tctb_declare_his", new QFilter("sbbid", "=", "900"));
        his.sort(java.util.Comparator.comparing(h -> h.getString("cellid")));
        // Sorted by cell id, tcvat_nsrxx_1_hj comes before tcvat_nsrxx_1_taxlimit, so index 0 is
        // the edited total: it went from 300 to 1500.00, typed as 1,500, and carries the remark.
        assertEquals(2, his.size());
        assertEquals("300", his.get(0).getString("originalvalue"));
        assertEquals("1500.00", his.get(0).getString("targetvalue"));
        assertEquals("补录合计", his.get(0).getString("remark"));
        assertEquals("tcvat_nsrxx_1_taxlimit", his.get(1).getString("cellid"));
        // The base data cell stores the picked row's id, 31, rather than its number.
        assertEquals("31", his.get(1).getString("targetvalue"));
        assertEquals("1500.00", Store.byId("tcvat_nsrxx", 900L).getString("hj"));
        assertEquals("1", Store.byId("tcvat_nsrxx", 900L).getString("ismodified"));
    }
}
