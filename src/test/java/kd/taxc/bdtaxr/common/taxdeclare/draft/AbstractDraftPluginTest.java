/*
 * Drives a stepped tax draft page end to end through the test host's form view. A minimal
 * AbstractDraftPlugin subclass supplies a two-step page map and records engine runs and deletions
 * in a shared static list. The single test walks through open, load, next, export, attachments,
 * edit/save/cancel, submit, refetch, create declaration, recalculate and an empty period, in that
 * order. Each stage relies on state left by the earlier ones: the tctb_draft_main row, the page
 * cache keys and the list of shown forms. The stages therefore cannot be reordered or split into
 * separate tests without rebuilding that state.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Metadata;
import kd.bos.schedule.form.JobForm;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Permissions;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.annotation.ExcelProperty;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AbstractDraftPluginTest {

    /** The smallest draft a tax app writes: a policy page, then the sheet; the engine run is recorded. */
    public static class VatDraftPlugin extends AbstractDraftPlugin {
        /**
         * Static, so it outlives the plugin instance and also collects entries from
         * SheetTaxDeclarePlugin; the test clears it before use.
         */
        static final List<String> RUNS = new ArrayList<>();

        public VatDraftPlugin() {
            // Focus page "1" leads to the first step page and "2" to the second; the test expects
            // these pages as tcct_draft_edit and tccit_seasonal_declare, both registered below.
            Map<String, DeclarePageType> pages = new HashMap<>();
            pages.put("1", DeclarePageType.TCCT_PAGE1);
            pages.put("2", DeclarePageType.TCCIT_S_PAGE2);
            setDeclarePageMap(pages);
        }

        /**
         * Records the focus page the engine ran for. After "next" the list holds "engine 2", so
         * the hook runs with the next step's page.
         */
        @Override
        protected void runEngineBeforeNextStep(DraftPluginDto dto) {
            RUNS.add("engine " + dto.getFocusPage());
        }

        @Override
        public String getTemplateType() {
            return "draft_zzsybnsr";
        }

        @Override
        public Map<String, Object> createCustomParams(String orgId, String startDate, String endDate, String status, String focusPage) {
            return new HashMap<>();
        }

        @Override
        public boolean checkBeforeNextStep(String orgId, String startDate, String endDate, String status, String focusPage) {
            return true;
        }

        @Override
        protected DynamicObject queryDynamicObject(String focusPage, String templateType, String orgId, String startDate, String endDate) {
            return null;
        }

        @Override
        public String getAttachmentFieldName() {
            return "attachmentpanel";
        }

        @Override
        public String getAttachmentPanelName() {
            return "attachmentflex";
        }

        @Override
        protected void deleteAllDraftData(String templateType, String orgId, String startDate, String endDate) {
            RUNS.add("deleted " + orgId);
        }
    }

    /** A row of the policy page's entry as exported. */
    public static class RuleRow extends BaseRowModel {
        @ExcelProperty("金额")
        private String amount;
        @ExcelProperty("组织")
        private String orgName;

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getOrgName() {
            return orgName;
        }

        public void setOrgName(String orgName) {
            this.orgName = orgName;
        }

        public void setSkssqq(String skssqq) {
        }

        public void setSkssqz(String skssqz) {
        }
    }

    /** The sheet page's plugin, found by its name ending. */
    public static class SheetTaxDeclarePlugin extends AbstractFormPlugin {
        /**
         * Records "sheet saved" so the edit/save/cancel stage can show that saving reached this
         * plugin on the second step page.
         */
        public void saveClick(IPageCache cache) {
            VatDraftPlugin.RUNS.add("sheet saved");
        }
    }

    @After
    public void tearDown() {
        Permissions.clear();
        FormView.clearForms();
    }

    /** The stepped draft. */
    @Test
    public void steppedDraft() throws Exception {
        // Clears the store and the static run list first, because both keep data between test
        // runs.
        Store.clear();
        VatDraftPlugin.RUNS.clear();
        org(100L, "深圳分公司", "1", true, "zzs", "1");
        // The app row's number matches the app id set on the show parameter below.
        save("bos_devportal_bizapp", "id", "APP-TCVAT", "number", "tcvat");
        RequestContext.get().setOrgId(100L);
        // Sets the current org and grants the current user org 100, so the org's data checks pass
        // on open.
        Permissions.grant(RequestContext.get().getCurrUserId(), Collections.singletonList(100L));
        FormView.registerForm("tcct_draft_edit", Collections.emptyList());
        FormView.registerForm("tccit_seasonal_declare", Collections.singletonList(SheetTaxDeclarePlugin.class.getName()));
        Map<String, String> controls = new HashMap<>();
        controls.put("org", "BasedataEdit:bos_org");
        controls.put("attachmentpanel", "AttachmentPanel");
        controls.put("attachmentflex", "Container");
        FormView.registerControls("tcvat_draft_page", controls);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_draft_page");
        p.setAppId("tcvat");
        // The host builds the view with exactly one plugin, so index 0 below is the draft plugin.
        FormView view = FormView.create(p, new FormDataModel("tcvat_draft_page"), Collections.singletonList(VatDraftPlugin.class.getName()));
        VatDraftPlugin draft = (VatDraftPlugin) view.getPlugins().get(0);

        // open: the org passes its data gates and stops at the draft licence
        view.open(null);
        assertTrue(view.getMessages().contains("error: 未购买tcdrs服务许可，请联系管理员。"));
        assertNull(view.getModel().getValue("org"));

        // behind the licence: the first step page is shown for the org and period
        FormDataModel model = (FormDataModel) view.getModel();
        // Sets the org and period inside a beginInit/endInit pair, as a loaded page would hold
        // them.
        model.beginInit();
        model.setValue("org", 100L);
        model.setValue("skssqq", DateUtils.stringToDate("2024-03-01"));
        model.setValue("skssqz", DateUtils.stringToDate("2024-03-31"));
        model.endInit();
        // The page cache keeps string copies of the org id and the yyyy-MM-dd period dates
        // alongside the model values.
        view.getPageCache().put("orgid", "100");
        view.getPageCache().put("skssqq", "2024-03-01");
        view.getPageCache().put("skssqz", "2024-03-31");
        view.getMessages().clear();
        // Loading shows step one with focus page "1" and the draft table name; the draft number is
        // read now to compare with billno after "next".
        draft.loadData(DateUtils.stringToDate("2024-03-01"), DateUtils.stringToDate("2024-03-31"));
        FormShowParameter step1 = lastShown(view);
        assertEquals("tcct_draft_edit", step1.getFormId());
        assertEquals("1", step1.getCustomParam("focuspage"));
        assertEquals("tctb_draft_main", step1.getCustomParam("draftTable"));
        String number = (String) view.getModel().getValue("draftnumber");

        // the policy page saves the draft's status; next saves the page, the draft's number, runs the engine
        view.clientCallBack("savedraftstatus");
        view.itemClick("next", null);
        FormShowParameter step2 = lastShown(view);
        assertEquals("tccit_seasonal_declare", step2.getFormId());
        DynamicObject draftMain = Store.rows("tctb_draft_main").get(0);
        assertEquals("2", draftMain.getString("status"));
        assertEquals(number, draftMain.getString("billno"));
        assertEquals(Arrays.asList("engine 2"), VatDraftPlugin.RUNS);
        assertEquals(draftMain.getString("id"), step2.getCustomParam("draftId"));

        // export the current tab: the page's entry rows as a workbook, opened by its URL
        FormView page = (FormView) view.getView(view.getPageCache().get("declarepageid"));
        // Seeds one entry row with only an amount; the org name in the export is expected to come
        // from the org itself.
        page.getModel().getDataEntity().set("entryentity", entry(row("entryentity", "amount", "1200.00")));
        view.getPageCache().put("draftPageId", page.getPageId());
        view.getPageCache().put("entryEntityName", "entryentity");
        // These three cache keys tell the export which page, which entry and which row class to
        // use.
        view.getPageCache().put("draftDataDtoPluginName", RuleRow.class.getName());
        view.invokeOperation("exportsheet");
        // The export reports its file as a message starting "url opened: "; cutting off that
        // prefix leaves the temp-file cache key read below.
        String url = last(view).substring("url opened: ".length());
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            // Row 1 is read as data, so row 0 is taken up by the headers.
            assertEquals("1200.00", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            assertEquals("深圳分公司", book.getSheetAt(0).getRow(1).getCell(1).getStringCellValue());
        }

        // attachments uploaded to the draft and removed
        AttachmentPanel panel = view.getControl("attachmentpanel");
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "u1");
        file.put("name", "说明.txt");
        file.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("说明.txt", new ByteArrayInputStream(new byte[]{1}), 60));
        // An upload is expected to save an attachment row and link it into the draft row's
        // attachment collection; removing the file empties that collection again.
        panel.userUpload(Collections.singletonList(file));
        assertEquals("说明.txt", Store.rows("bd_attachment").get(0).getString("name"));
        assertEquals(1, Store.rows("tctb_draft_main").get(0).getDynamicObjectCollection("attachment").size());
        panel.userRemove(file);
        assertEquals(0, Store.rows("tctb_draft_main").get(0).getDynamicObjectCollection("attachment").size());

        // edit, save through the sheet plugin, cancel
        view.invokeOperation("edit");
        assertEquals("edit", lastShown(view).getCustomParam("operation"));
        view.itemClick("save", null);
        assertEquals("read", lastShown(view).getCustomParam("operation"));
        view.itemClick("cancel", null);
        assertTrue(VatDraftPlugin.RUNS.contains("sheet saved"));

        // submit, audited at once by the bill parameter
        Metadata.load(JSON.parseObject("{'tcvat_query_ybnsr': {'inherits': 'tctb_draft_main'}}"));
        save("bos_billparameter", "formid", "tcvat_query_ybnsr", "submitandaudit", true);
        view.invokeOperation("submit");
        assertEquals("C", Store.rows("tctb_draft_main").get(0).getString("billstatus"));

        // re-fetch: a job dispatched, its progress shown from the task panel
        view.itemClick("refetch", "refetch");
        view.answerConfirm(MessageBoxResult.Yes);
        String taskId = (String) lastShown(view).getCustomParam("sch_taskid");
        // Clicking the task shows a form with the same task id, and the saved job params carry
        // calcType "refetch".
        JobForm.clickTask(taskId, view);
        assertEquals(taskId, lastShown(view).getCustomParam("sch_taskid"));
        assertEquals("refetch", JSON.parseObject(Store.rows("sch_job").get(0).getString("params")).getString("calcType"));

        // create the declaration from the draft
        view.invokeOperation("createsbb");
        assertEquals("tcvat_declare_home", lastShown(view).getFormId());
        assertEquals("true", lastShown(view).getCustomParam("refresh"));

        // recalculate: the engines' and the app's data deleted, back to step one
        view.invokeOperation("recalc");
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", Store.rows("tctb_draft_main").get(0).getString("status"));
        assertEquals("deleted 100", VatDraftPlugin.RUNS.get(VatDraftPlugin.RUNS.size() - 1));
        assertEquals("tcct_draft_edit", lastShown(view).getFormId());

        // a period without a draft hands on no draft
        model.beginInit();
        model.setValue("skssqq", DateUtils.stringToDate("2024-04-01"));
        model.setValue("skssqz", DateUtils.stringToDate("2024-04-30"));
        model.endInit();
        draft.loadData(DateUtils.stringToDate("2024-04-01"), DateUtils.stringToDate("2024-04-30"));
        assertEquals("2024-04-01", lastShown(view).getCustomParam("skssqq"));
        assertNull(lastShown(view).getCustomParam("draftId"));
    }

    /**
     * Assumes at least one message; an empty list makes the index -1 and the call throws.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    /**
     * Assumes at least one shown form; an empty list makes the index -1 and the call throws.
     */
    private static FormShowParameter lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }
}
