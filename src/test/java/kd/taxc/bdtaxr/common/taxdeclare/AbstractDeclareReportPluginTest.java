/*
 * Drives AbstractDeclareReportPlugin through one report session on a simulated form view. It
 * covers the licence gate on open, loading the period's report into bdtaxr_declare_old, edit,
 * save, cancel and submit, the draft and one-key-generate paths, deleting imported data, and the
 * client callback with computed page data. VatReportPlugin fixes tax type, template type and the
 * March 2024 period and records callbacks in CALLS, while saves are recorded by the sheet plugin
 * shared with AbstractDeclarePluginTest. Stages run in order and depend on the state earlier ones
 * leave.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.host.Permissions;
import kd.bos.list.ListShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractDeclarePluginTest.SheetTaxDeclarePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AbstractDeclareReportPluginTest {

    /**
     * One string per callback, the page name followed by its data map; cleared at the start of the
     * test.
     */
    static final List<String> CALLS = new ArrayList<>();

    /** The smallest report frame on bdtaxr_declare_old: a VAT report, the period of March 2024. */
    public static class VatReportPlugin extends AbstractDeclareReportPlugin {
        public void init() {
        }

        public String getTaxType() {
            return "zzs";
        }

        public String getTemplateType() {
            return "zzsybnsr";
        }

        public void clientCallBackMethod(Map<String, String> dataMap, String name) {
            CALLS.add(name + " " + dataMap);
        }

        public void initPeriod(IDataModel model, IPageCache pageCache, String orgid, Map<String, Object> customParams) {
            // Writes the fixed period into the page cache whatever org or parameters are passed.
            pageCache.put("skssqq", "2024-03-01");
            pageCache.put("skssqz", "2024-03-31");
        }
    }

    @After
    public void tearDown() {
        Permissions.clear();
        FormView.clearForms();
    }

    /** The report frame on bdtaxr_declare_old. */
    @Test
    public void reportFrame() {
        Store.clear();
        CALLS.clear();
        // The sheet plugin writes to the other test's RUNS, so that list is cleared here too.
        AbstractDeclarePluginTest.RUNS.clear();
        org(100L, "深圳分公司", "1", true, "zzs", "1");
        RequestContext.get().setOrgId(100L);
        Permissions.grant(RequestContext.get().getCurrUserId(), Collections.singletonList(100L));
        FormView.registerForm("bdtaxr_declare_old", Collections.singletonList(SheetTaxDeclarePlugin.class.getName()));
        Map<String, String> controls = new HashMap<>();
        controls.put("org", "BasedataEdit:bos_org");
        FormView.registerControls("tcvat_declare_show", controls);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_declare_show");
        p.setAppId("tcvat");
        FormView view = FormView.create(p, new FormDataModel("tcvat_declare_show"), Collections.singletonList(VatReportPlugin.class.getName()));
        VatReportPlugin plugin = (VatReportPlugin) view.getPlugins().get(0);

        // open: the org gate stops at the licence, no report shown
        view.open(null);
        assertTrue(view.getMessages().contains("error: 组织未激活tcvat应用许可，请联系管理员。"));
        // No form is shown while the licence gate fails.
        assertTrue(view.getShownForms().isEmpty());

        // behind it: the report of the period
        FormDataModel model = (FormDataModel) view.getModel();
        model.beginInit();
        model.setValue("org", 100L);
        model.endInit();
        // loadData shows the sheet form with template type zzsybnsr and readonly false at this
        // point.
        plugin.loadData(DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31"));
        assertEquals("bdtaxr_declare_old", lastShown(view).getFormId());
        assertEquals("zzsybnsr", lastShown(view).getCustomParam("templatetype"));
        assertEquals(false, lastShown(view).getCustomParam("readonly"));

        // edit, save through the sheet plugin, cancel; submit
        view.invokeOperation("edit");
        assertEquals("edit", lastShown(view).getCustomParam("operation"));
        view.itemClick("save", null);
        view.itemClick("cancel", null);
        // Cancel returns the sheet to read mode, and only save added an entry to RUNS.
        assertEquals("read", lastShown(view).getCustomParam("operation"));
        assertEquals(Collections.singletonList("sheet saved"), AbstractDeclarePluginTest.RUNS);
        DynamicObject declare = save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billstatus", "A", "datatype", "1",
                "billno", "SB001", "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        view.invokeOperation("submit");
        assertEquals("B", Store.byId("tcvat_nsrxx", declare.getPkValue()).getString("billstatus"));

        // view the draft: none yet, the user goes to write it
        view.invokeOperation("viewdraft");
        // With no draft yet the frame asks whether to write one; Yes opens tcvat_draft_page.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("tcvat_draft_page", lastShown(view).getFormId());

        // one-key generate needs the tcdrs licence; behind it a submitted draft sends the user to the draft list
        view.getMessages().clear();
        view.invokeOperation("onekeygenerate");
        assertTrue(view.getMessages().contains("error: 组织未激活tcdrs应用许可，请联系管理员。"));
        // Simulates the answer to the one-key-generate prompt with a draft whose billstatus is B;
        // confirming then opens the ybnsr query list.
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "onekeygenerate", MessageBoxResult.Yes, "{'billstatus':'B','billno':'DG001'}"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("tcvat_query_ybnsr", ((ListShowParameter) lastShown(view)).getBillFormId());

        // imported data deleted and recomputed through the draft
        Store.delete("tcvat_nsrxx");
        // Gives the delete path the template's entity list, here only the main table.
        save("tpo_template_type", "id", "zzsybnsr", "maintable", "tcvat_nsrxx", "entryentity", entry(row("entryentity", "entityid", "tcvat_nsrxx")));
        save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billstatus", "A", "datatype", "2",
                "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        // Imported data (datatype "2") makes loadData ask; Yes deletes the row, opens the draft
        // page and closes this view.
        plugin.loadData(DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Store.rows("tcvat_nsrxx").isEmpty());
        assertEquals("tcvat_draft_page", lastShown(view).getFormId());
        assertTrue(view.isClosed());

        // the client calls back with the page's computed data
        view.getPageCache().put("formula_data_result", "{'A1':'100'}");
        view.clientCallBack("sheet1");
        assertEquals(Collections.singletonList("sheet1 {A1=100}"), CALLS);
    }

    private static FormShowParameter lastShown(FormView view) {
        // The most recently shown form; throws if none has been shown.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }
}
