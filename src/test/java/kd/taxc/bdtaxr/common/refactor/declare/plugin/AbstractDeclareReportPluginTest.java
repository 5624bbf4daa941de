/*
 * Drives a VAT report plugin through the host's simulated form runtime. The form
 * tcvat_declare_show is opened three ways and the licence messages are checked. A period change
 * then loads the March declaration into the embedded bdtaxr_declare page, followed by save,
 * submit, audit, print, draft, one-key generate, reset, cancel and close. Both nested plugins
 * append to the static CALLS list in the order the actions run, so the single test clears it
 * before opening any form and reads entries by position. Store is cleared at the start of the
 * test, while tearDown clears permissions and registered forms.
 */
package kd.taxc.bdtaxr.common.refactor.declare.plugin;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Permissions;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AbstractDeclareReportPluginTest {

    /**
     * Appended to by loadFromOtherPage and saveClick; assertions read entries by position, so they
     * must arrive in the order the actions run.
     */
    static final List<String> CALLS = new ArrayList<>();

    /** The smallest report frame on bdtaxr_declare: a VAT report; a period listener reloads on a new period end. */
    public static class VatReportPlugin extends AbstractDeclareReportPlugin {
        public VatReportPlugin() {
            // Only a change to skssqz reloads, and it passes both period ends from the model, so
            // changing skssqq first and then skssqz gives one reload with the full new period.
            setControlListeners(Collections.singletonList(new IControlListener() {
                public void propertyChanged(PropertyChangedArgs args, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
                    if ("skssqz".equals(args.getProperty().getName())) {
                        handler.loadData((Date) model.getValue("skssqq"), (Date) model.getValue("skssqz"));
                    }
                }

                // The control check passes only once a period start is set.
                public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
                    return model.getValue("skssqq") != null;
                }
            }));
        }

        /**
         * Accepts the model initialisation for any org id and link flag.
         */
        public boolean initModelValue(boolean isHyperLink, String orgid) {
            return true;
        }

        public String getTemplateType() {
            return "zzsybnsr";
        }

        /**
         * Records the handed-over createsbb value, e.g. createsbb = draft records "from draft".
         */
        protected void loadFromOtherPage(Map<String, Object> customParams) {
            CALLS.add("from " + customParams.get("createsbb"));
        }
    }

    /** The sheet page's plugin: saves and answers OK. */
    public static class SheetTaxDeclarePlugin extends AbstractFormPlugin {
        /**
         * Registered for bdtaxr_declare, so the report frame's save reaches it; the recorded id
         * lets the test confirm the request carries the declaration id.
         */
        public BaseResult<Object> saveClick(IPageCache cache, DeclareRequestModel request) {
            CALLS.add("saved " + request.getId());
            return BaseResult.ok();
        }
    }

    @After
    public void tearDown() {
        // Permissions and form registrations are static host state; clearing them keeps this
        // test's grants and plugins from reaching other tests.
        Permissions.clear();
        FormView.clearForms();
    }

    private static FormView open(Map<String, Object> params) {
        // Opens tcvat_declare_show in app tcvat with only VatReportPlugin attached; the custom
        // params choose the entry path: none for the menu, sbbid plus templatetype for a link,
        // createsbb for a handover.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_declare_show");
        p.setAppId("tcvat");
        p.setCustomParams(params);
        return FormView.open(p, new FormDataModel("tcvat_declare_show"), Collections.singletonList(VatReportPlugin.class.getName()), null);
    }

    /** The report frame on bdtaxr_declare. */
    @Test
    public void reportFrame() {
        Store.clear();
        CALLS.clear();
        // Org 100 with the attributes the report frame reads; the current user works in it and is
        // granted it below.
        org(100L, "深圳分公司", "1", true, "zzs", "1");
        RequestContext.get().setOrgId(100L);
        Permissions.grant(RequestContext.get().getCurrUserId(), Collections.singletonList(100L));
        // The embedded sheet page gets SheetTaxDeclarePlugin so its saveClick runs on save.
        FormView.registerForm("bdtaxr_declare", Collections.singletonList(SheetTaxDeclarePlugin.class.getName()));
        FormView.registerDonothing("tcvat_declare_show", Arrays.asList("save", "submit", "audit", "print"));
        Map<String, String> controls = new HashMap<>();
        // The org field is declared as a bos_org base data control.
        controls.put("org", "BasedataEdit:bos_org");
        FormView.registerControls("tcvat_declare_show", controls);
        // A March 2024 declaration in status A for org 100; its id is what the report is expected
        // to find once the period is set to March.
        DynamicObject declare = save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billstatus", "A", "datatype", "1",
                "billno", "SB001", "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
        String sbbid = declare.getString("id");

        // three ways in: the menu and a declaration link stop at the licence, another page hands over
        FormView menu = open(new HashMap<>());
        assertTrue(menu.getMessages().contains("error: 组织未激活tcvat应用许可，请联系管理员。"));
        // no org taken: one-key generate is refused too
        menu.invokeOperation("onekeygenerate");
        assertTrue(menu.getMessages().contains("error: 组织为空或不存在，未激活税务云许可。"));
        Map<String, Object> link = new HashMap<>();
        link.put("sbbid", sbbid);
        link.put("templatetype", "zzsybnsr");
        FormView linked = open(link);
        assertTrue(linked.getMessages().contains("error: 组织未激活tcvat应用许可，请联系管理员。"));
        // A handover skips the licence stop and goes to loadFromOtherPage, so CALLS gets its first
        // entry here.
        open(Collections.singletonMap("createsbb", "draft"));
        assertEquals(Collections.singletonList("from draft"), CALLS);

        // behind the licence: the period's report, reloaded when the period changes
        FormView view = menu;
        VatReportPlugin plugin = (VatReportPlugin) view.getPlugins().get(0);
        // Later operations read the org from the page cache; with it set, one-key generate fails
        // on the tcdrs licence instead of on an empty org.
        view.getPageCache().put("orgid", "100");
        FormDataModel model = (FormDataModel) view.getModel();
        // Values set between beginInit and endInit give the starting February period; the
        // assertions below only look at what follows the March change.
        model.beginInit();
        model.setValue("org", 100L);
        model.setValue("skssqq", DateUtils.stringToDate("2024-02-01"));
        model.setValue("skssqz", DateUtils.stringToDate("2024-02-29"));
        model.endInit();
        // Setting skssqq alone does not reload; the skssqz change on the next line fires loadData
        // with 2024-03-01 to 2024-03-31, which matches the saved declaration.
        model.setValue("skssqq", DateUtils.stringToDate("2024-03-01"));
        model.setValue("skssqz", DateUtils.stringToDate("2024-03-31"));
        FormShowParameter report = lastShown(view);
        assertEquals("bdtaxr_declare", report.getFormId());
        // The request is JSON with dates written as yyyy-MM-dd.
        assertTrue(((String) report.getCustomParam("declareRequestData")).contains("\"skssqq\":\"2024-03-01\""));
        assertEquals(sbbid, view.getPageCache().get("sbbid"));

        // refresh, save in its transaction with the sheet's result, submit, audit, print
        view.itemClick("bar_refresh", null);
        view.invokeOperation("save");
        // Index 1 because index 0 holds the handover entry "from draft".
        assertEquals("saved " + sbbid, CALLS.get(1));
        assertTrue(view.getMessages().contains("success: 保存成功。"));
        view.invokeOperation("submit");
        view.invokeOperation("audit");
        // Submit then audit leaves the saved row in status C.
        assertEquals("C", Store.byId("tcvat_nsrxx", sbbid).getString("billstatus"));
        view.invokeOperation("print");
        assertEquals("bdtaxr_declare_print", lastShown(view).getFormId());
        assertEquals(sbbid, lastShown(view).getCustomParam("sbbid"));

        // the draft: none yet, go and write it; one-key generate needs the tcdrs licence
        view.invokeOperation("viewdraft");
        // Answering Yes to the question about the missing draft opens the draft page.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("tcvat_draft_page", lastShown(view).getFormId());
        view.invokeOperation("onekeygenerate");
        assertTrue(view.getMessages().contains("error: 组织未激活tcdrs应用许可，请联系管理员。"));

        // reset asks, then recomputes; cancel without changes goes back to reading; close
        view.itemClick("bar_reset", null);
        view.answerConfirm(MessageBoxResult.Yes);
        view.itemClick("bar_cancel", null);
        // a period with no declaration keeps no declaration of the last one
        model.setValue("skssqq", DateUtils.stringToDate("2024-04-01"));
        // Only this skssqz change triggers the reload for April.
        model.setValue("skssqz", DateUtils.stringToDate("2024-04-30"));
        assertEquals(null, view.getPageCache().get("sbbid"));
        view.itemClick("bar_close", null);
        assertTrue(view.isClosed());
    }

    /**
     * Returns the most recently shown form; it fails with an index error if the view has shown
     * none.
     */
    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }
}
