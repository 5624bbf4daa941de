/*
 * Tests the old declaration sheet page opened under a declaration wizard page, whose page cache
 * holds the declaration id and the template id. The test opens the sheet, which sends data to its
 * custom control and copies the id into its own cache. It then changes two cells, adds a remark
 * through a dialog and calls saveClick on the plugin taken from the view. The saved main and
 * detail rows are checked, and a refused risk-control licence leaves riskcontent "normal" with no
 * risk rows. A February period with no declaration then shows the template being picked by period
 * and a new declaration id being allocated.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.testdata.Rows;

/** 旧版申报表页面（bdtaxr_declare_old）：打开、改单元格、弹窗、保存；没有风险管控许可时风险面板不开 */
public class TaxDeclarePluginTest {

    /**
     * Form id of the old sheet page under test.
     */
    private static final String FORM = "bdtaxr_declare_old";

    @Before
    public void setUp() {
        TemplateData.load();
        TemplateData.saveDeclaration();
        // Old template 800, starting 2024-01-01, is the template the February period ends up with.
        Rows.save("tpo_template_old", "id", 800L, "number", "VAT-OLD", "type", Rows.ref("tpo_template_type", TemplateData.TYPE_ID),
                "startdate", TemplateData.date("2024-01-01"), "content_tag", TemplateData.SPREAD_JSON);
        FormView.clearForms();
        Map<String, String> controls = new HashMap<>();
        controls.put("customcontrolap", "CustomControl");
        controls.put("attachmentpanelap", "AttachmentPanel");
        FormView.registerControls(FORM, controls);
        // The remark form is registered with no plugins, so showAddRemark can open it as a child.
        FormView.registerForm("bdtaxr_declare_remark", Collections.emptyList());
    }

    @Test
    public void oldSheetOpenedEditedAndSaved() {
        // 打开于申报向导页面中，用它的页面缓存（申报表id在其中）
        FormShowParameter wizard = new FormShowParameter();
        wizard.setFormId("tcvat_declare_wizard");
        FormView parent = FormView.open(wizard, new FormDataModel("tcvat_declare_wizard"), Collections.emptyList(), null);
        // The wizard keeps the id under "cache_sbbid"; the sheet copies it into its own cache as
        // "sbbid".
        parent.getPageCache().put("cache_sbbid", "900");
        parent.getPageCache().put("templateid", String.valueOf(TemplateData.TEMPLATE_ID));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM);
        parameter.setParentPageId(parent.getPageId());
        // ParentCache and rootPageId point the sheet at the wizard's page cache.
        parameter.setCustomParam("ParentCache", "true");
        parameter.setCustomParam("rootPageId", parent.getPageId());
        parameter.setCustomParam("orgid", "100");
        parameter.setCustomParam("templatetype", "10");
        parameter.setCustomParam("skssqq", "2024-01-01");
        parameter.setCustomParam("skssqz", "2024-01-31");
        parameter.setCustomParam("operation", "edit");
        // A pending risk item exists for org 100, yet no risk rows are saved because the
        // risk-control licence is refused.
        Rows.save("tctrc_handle_list", "id", 31L, "runorg", Rows.ref("bos_org", 100L), "riskdesc", "税负率偏低", "status", "0");
        FormView view = FormView.open(parameter, new FormDataModel(FORM), Collections.singletonList(TaxDeclarePlugin.class.getName()), null);
        // drain returns the logged host lines; opening must push data to the customcontrolap
        // control.
        assertTrue(HostLog.drain().stream().anyMatch(l -> l.startsWith("[custom customcontrolap] data")));
        assertEquals("900", view.getPageCache().get("sbbid"));

        // "1,500" is saved as "1500.00".
        view.customEvent("customcontrolap", "changeData", "{\"cellid\":\"tcvat_nsrxx_1_hj\",\"value\":\"1,500\",\"sheetid\":\"0\"}");
        view.customEvent("customcontrolap", "changeData", "{\"cellid\":\"tcvat_ybnsr_fb_2_je\",\"value\":\"250\",\"sheetid\":\"1\"}");
        view.customEvent("customcontrolap", "showAddRemark", "{\"cellid\":\"tcvat_nsrxx_1_hj\"}");
        List<FormView> children = view.getChildren();
        FormView remark = children.get(children.size() - 1);
        assertEquals("bdtaxr_declare_remark", remark.getEntityId());
        Map<String, Object> returned = new HashMap<>();
        returned.put("cellid", "tcvat_nsrxx_1_hj");
        returned.put("remark", "补录合计");
        // The returned map pairs the cell id with remark text, and save writes that text onto a
        // history row.
        remark.returnDataToParent(returned);
        remark.close();

        // Only TaxDeclarePlugin is registered, so it is plugin 0.
        TaxDeclarePlugin plugin = (TaxDeclarePlugin) view.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().get(0);
        assertTrue(plugin.saveClick(view.getPageCache()));
        List<DynamicObject> his = Store.rows("tctb_declare_his");
        assertEquals(2, his.size());
        assertTrue(his.stream().anyMatch(h -> "补录合计".equals(h.getString("remark"))));
        DynamicObject saved = Store.byId("tcvat_nsrxx", 900L);
        assertEquals("1500.00", saved.getString("hj"));
        // A changed cell sets ismodified to "1".
        assertEquals("1", saved.getString("ismodified"));
        // 明细表整表保存：未改的行还在，每行带行号
        List<DynamicObject> details = Store.rows("tcvat_ybnsr_fb");
        // The whole detail sheet is saved: unchanged row 1 and edited row 2 both exist.
        assertEquals(2, details.size());
        // Sorting by row number ewblxh puts row 1 first.
        details.sort((a, b) -> a.getString("ewblxh").compareTo(b.getString("ewblxh")));
        assertEquals("货物", details.get(0).getString("xmmc"));
        assertEquals("250.00", details.get(1).getString("je"));
        assertEquals("服务", details.get(1).getString("xmmc"));
        // 风险管控许可被拒：不取风险管控结果，风险事项为空
        assertEquals("normal", saved.getString("riskcontent"));
        assertTrue(Store.rows("bdtaxr_declare_risk").isEmpty());

        // 没有申报表的属期：向导页面缓存中没有模板id（申报表页面把它放在自己的缓存中），取该属期的模板
        FormShowParameter nextWizard = new FormShowParameter();
        nextWizard.setFormId("tcvat_declare_wizard");
        FormView next = FormView.open(nextWizard, new FormDataModel("tcvat_declare_wizard"), Collections.emptyList(), null);
        FormShowParameter february = new FormShowParameter();
        february.setFormId(FORM);
        february.setParentPageId(next.getPageId());
        // Copies January's parameters, then replaces the root page and the period.
        february.setCustomParams(new HashMap<>(parameter.getCustomParams()));
        february.setCustomParam("rootPageId", next.getPageId());
        february.setCustomParam("skssqq", "2024-02-01");
        february.setCustomParam("skssqz", "2024-02-29");
        FormView feb = FormView.open(february, new FormDataModel(FORM), Collections.singletonList(TaxDeclarePlugin.class.getName()), null);
        // The new wizard's cache had no template id; opening the sheet for February stores
        // template 800 there.
        assertEquals("800", next.getPageCache().get("templateid"));
        // 新申报表先分配了id，改一格后保存为该属期的申报表
        feb.customEvent("customcontrolap", "changeData", "{\"cellid\":\"tcvat_nsrxx_1_hj\",\"value\":\"700\",\"sheetid\":\"0\"}");
        TaxDeclarePlugin febPlugin = (TaxDeclarePlugin) feb.getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().get(0);
        assertTrue(febPlugin.saveClick(feb.getPageCache()));
        // The sheet allocated a new id under "sbbid" before save, and save stores the declaration
        // under that id.
        DynamicObject febSaved = Store.byId("tcvat_nsrxx", Long.valueOf(feb.getPageCache().get("sbbid")));
        assertEquals("700.00", febSaved.getString("hj"));
        assertEquals("1", febSaved.getString("ismodified"));
    }
}
