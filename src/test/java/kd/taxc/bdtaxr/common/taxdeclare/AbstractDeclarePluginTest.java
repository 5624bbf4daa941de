/*
 * Walks a stepped VAT declaration through AbstractDeclarePlugin on a simulated form view, from the
 * licence gate on open to opening step pages, moving to the next step and edit, save and cancel
 * through the sheet page's plugin. It then covers submit and audit, recalculation, and the
 * modify-or-delete choice for imported data. VatDeclarePlugin maps steps 1 and 2 to two page types
 * and keeps the current step in bdtaxr_declare_status rows, while SheetTaxDeclarePlugin records
 * each save in RUNS. The test runs as one sequence, so each stage depends on the store and page
 * cache the previous stage left. tearDown clears granted permissions and registered forms.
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Permissions;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AbstractDeclarePluginTest {

    /**
     * Shared with AbstractDeclareReportPluginTest, which reuses the sheet plugin and reads this
     * list; each test clears it first.
     */
    static final List<String> RUNS = new ArrayList<>();

    /** The smallest stepped declaration: a policy page, then the sheet; steps kept in bdtaxr_declare_status. */
    public static class VatDeclarePlugin extends AbstractDeclarePlugin {
        public VatDeclarePlugin() {
            // Step numbers as strings map to page types; the test expects step 1 to open
            // tccit_seasonal_declare and step 2 tccit_profits_rule.
            Map<String, DeclarePageType> pages = new HashMap<>();
            pages.put("1", DeclarePageType.TCCIT_S_PAGE2);
            pages.put("2", DeclarePageType.TCCIT_Y_PAGE2);
            setDeclarePageMap(pages);
            setStatusService(new IStatusService() {
                // With no status row the declaration is at step "1"; otherwise the stored status
                // string is the step.
                public String getStatus(String orgId, String startdate, String enddate) {
                    DynamicObject row = queryOne(orgId, startdate, enddate);
                    return row == null ? "1" : row.getString("status");
                }

                public void delete(String orgId, String startdate, String enddate) {
                    // Deletes by org only, whatever the period, so recalculation clears every
                    // status row of the org.
                    Store.delete("bdtaxr_declare_status", new QFilter("org", "=", orgId));
                }

                public DynamicObject queryOne(String orgId, String startdate, String enddate) {
                    // Returns the first matching row, or null when the org has none.
                    List<DynamicObject> rows = Store.find("bdtaxr_declare_status", new QFilter("org", "=", orgId));
                    return rows.isEmpty() ? null : rows.get(0);
                }
            });
        }

        public String getTemplateType() {
            return "zzsybnsr";
        }

        public String getDeclarePageEntity() {
            return "bdtaxr_declare_old";
        }

        public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
            return new HashMap<>();
        }

        /**
         * Always lets the next step proceed, so in this test only the licence gate can stop it.
         */
        public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
            return true;
        }
    }

    /** The sheet page's plugin, found by its name ending. */
    public static class SheetTaxDeclarePlugin extends AbstractFormPlugin {
        public void saveClick(IPageCache cache) {
            // Records the call so the test can check that save reached the sheet exactly once.
            RUNS.add("sheet saved");
        }
    }

    @After
    public void tearDown() {
        Permissions.clear();
        FormView.clearForms();
    }

    /** The stepped declaration. */
    @Test
    public void steppedDeclaration() {
        // The store is static state shared across tests, so rows left by others are cleared first.
        Store.clear();
        RUNS.clear();
        // Org 100 has no active tcvat licence, as the error messages below show.
        org(100L, "深圳分公司", "1", true, "zzs", "1");
        RequestContext.get().setOrgId(100L);
        Permissions.grant(RequestContext.get().getCurrUserId(), Collections.singletonList(100L));
        // Each page the plugin may show is registered with the view; the sheet form carries the
        // sheet plugin.
        FormView.registerForm("tccit_seasonal_declare", Collections.emptyList());
        FormView.registerForm("tccit_profits_rule", Collections.emptyList());
        FormView.registerForm("bdtaxr_declare_old", Collections.singletonList(SheetTaxDeclarePlugin.class.getName()));
        Map<String, String> controls = new HashMap<>();
        controls.put("org", "BasedataEdit:bos_org");
        FormView.registerControls("tcvat_declare_home", controls);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_declare_home");
        p.setAppId("tcvat");
        // The view instantiates the plugin from its class name; the first plugin is fetched so the
        // test can call its methods directly.
        FormView view = FormView.create(p, new FormDataModel("tcvat_declare_home"), Collections.singletonList(VatDeclarePlugin.class.getName()));
        VatDeclarePlugin plugin = (VatDeclarePlugin) view.getPlugins().get(0);

        // open: the org gate stops at the licence
        view.open(null);
        assertTrue(view.getMessages().contains("error: 组织未激活tcvat应用许可，请联系管理员。"));

        // behind it: the first step page with its parameters
        view.getPageCache().put("orgid", "100");
        view.getPageCache().put("skssqq", "2024-03-01");
        view.getPageCache().put("skssqz", "2024-03-31");
        FormDataModel model = (FormDataModel) view.getModel();
        model.beginInit();
        model.setValue("org", 100L);
        model.endInit();
        // With no status row the plugin opens step 1, passing focuspage "1" and the total of 2
        // steps from the page map.
        plugin.openDeclarePage("100", "2024-03-01", "2024-03-31");
        FormShowParameter step1 = lastShown(view);
        assertEquals("tccit_seasonal_declare", step1.getFormId());
        assertEquals("1", step1.getCustomParam("focuspage"));
        assertEquals(2, (int) step1.getCustomParam("totalsteps"));

        // next is licence-gated; behind it the next step page
        view.getMessages().clear();
        view.itemClick("next", null);
        assertEquals("error: 组织未激活tcvat应用许可，请联系管理员。", view.getMessages().get(0));
        // Called directly, showInnerTbPage shows step 2 and returns true; focuspage is then set by
        // hand to match.
        assertTrue(plugin.showInnerTbPage("2", "100"));
        view.getPageCache().put("focuspage", "2");
        assertEquals("tccit_profits_rule", lastShown(view).getFormId());

        // edit, save through the sheet plugin's saveClick, cancel
        view.invokeOperation("edit");
        // Edit and save reopen the current page with operation set to edit and then to read; save
        // goes through saveClick, cancel does not.
        assertEquals("edit", lastShown(view).getCustomParam("operation"));
        view.itemClick("save", null);
        assertEquals("read", lastShown(view).getCustomParam("operation"));
        view.itemClick("cancel", null);
        assertEquals(Collections.singletonList("sheet saved"), RUNS);

        // submit the period's declaration
        DynamicObject declare = save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billstatus", "A", "datatype", "1",
                "billno", "SB001", "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        // Submit moves billstatus from A to B, and audit moves it from B to C on the period's
        // tcvat_nsrxx row.
        view.invokeOperation("submit");
        assertEquals("B", Store.byId("tcvat_nsrxx", declare.getPkValue()).getString("billstatus"));
        view.invokeOperation("audit");
        assertEquals("C", Store.byId("tcvat_nsrxx", declare.getPkValue()).getString("billstatus"));

        // recalculate: the steps and the report's sheets cleared, back to step one
        save("tpo_template_type", "id", "zzsybnsr", "maintable", "tcvat_nsrxx", "entryentity",
                entry(row("entryentity", "entityid", "tcvat_nsrxx"), row("entryentity", "entityid", "tcvat_zzs_zb")));
        save("tcvat_zzs_zb", "sbbid", declare.getPkValue(), "ewblxh", "1");
        save("bdtaxr_declare_status", "org", "100", "status", "2");
        view.invokeOperation("recalc");
        // Answering Yes to the recalc prompt deletes the status rows and the zb rows and reopens
        // step 1.
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Store.rows("bdtaxr_declare_status").isEmpty());
        assertTrue(Store.rows("tcvat_zzs_zb").isEmpty());
        assertEquals("tccit_seasonal_declare", lastShown(view).getFormId());

        // imported data: modify opens the sheet to edit, delete clears it and starts again
        Store.delete("tcvat_nsrxx");
        // datatype "2" marks the row as imported, which makes openDeclarePage ask whether to
        // modify or delete it.
        save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billstatus", "A", "datatype", "2",
                "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        plugin.openDeclarePage("100", "2024-03-01", "2024-03-31");
        // No opens the last step's page to edit with refresh "false"; Yes deletes the declaration
        // and restarts at step 1.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals("tccit_profits_rule", lastShown(view).getFormId());
        assertEquals("false", lastShown(view).getCustomParam("refresh"));
        plugin.openDeclarePage("100", "2024-03-01", "2024-03-31");
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(Store.rows("tcvat_nsrxx").isEmpty());
        assertEquals("tccit_seasonal_declare", lastShown(view).getFormId());
    }

    private static FormShowParameter lastShown(FormView view) {
        // The most recently shown form; throws if none has been shown.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }
}
