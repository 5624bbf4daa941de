/*
 * Tests the declaration list plugin on tcvat_nsrxx, shown through the tcvat_declare_query form.
 * setUp clears the store and creates org 100 with one January declaration that is being edited, is
 * unpaid and has 100 due. It registers apply and invalid with registerDonothing on the form and
 * opens the list with the plugin. One test fails apply through an operation plugin and checks that
 * answering Yes declares both selected rows. The other covers the list filter, a refusal without a
 * selection, the one-row rule of invalid, direct declare and the import dialog.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The declaration list: its scope, an operation refused without a selection, direct declare, the import view. */
public class TaxDeclareQueryListPluginTest {

    /**
     * List under test, opened in setUp.
     */
    private ListView list;
    /**
     * The stored January declaration with 100 due; its id drives the selections.
     */
    private DynamicObject declare;

    @Before
    public void setUp() {
        Store.clear();
        org(100L, "深圳公司", "1", true, "zzs", "1");
        declare = save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billno", "VAT001", "nsrsbh", "91440300TEST",
                "skssqq", DateUtils.stringToDate("2026-01-01"), "skssqz", DateUtils.stringToDate("2026-01-31"),
                "billstatus", "C", "declarestatus", "editing", "paystatus", "unpaid", "bqybtse", new BigDecimal("100"),
                "entryentity", entry());
        FormView.registerDonothing("tcvat_declare_query", Arrays.asList("apply", "invalid"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_declare_query");
        p.setAppId("tcvat");
        list = new ListView(p, "tcvat_nsrxx");
        list.addPlugin(new TaxDeclareQueryListPlugin());
        list.open(null);
    }

    @After
    public void tearDown() {
        // Clears registered operation plugins, so SummaryBranchApply from one test does not run
        // apply in the other.
        Operations.clear();
    }

    /** The entity's apply plugin, as the platform's would, fails the result for orgs paying through branches. */
    public static class SummaryBranchApply extends AbstractOperationServicePlugIn {
        @Override
        public void afterExecuteOperationTransaction(AfterOperationArgs e) {
            // Failing the result with a message makes the list show that message as a confirmation
            // instead of finishing apply.
            operationResult.setSuccess(false);
            operationResult.setMessage("fzybhz:VAT001 VAT002 存在汇总纳税分支机构，确定手工申报吗？");
        }
    }

    @Test
    public void applyOfBranchesConfirmedThenDeclared() {
        // From here on, apply on tcvat_nsrxx runs SummaryBranchApply.
        Operations.register("tcvat_nsrxx", Arrays.asList(SummaryBranchApply.class.getName()));
        // A February declaration with 0.5 due, so the two selected rows end with different pay
        // statuses.
        DynamicObject small = save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billno", "VAT002",
                "skssqq", DateUtils.stringToDate("2026-02-01"), "skssqz", DateUtils.stringToDate("2026-02-28"),
                "billstatus", "C", "declarestatus", "editing", "paystatus", "unpaid", "bqybtse", new BigDecimal("0.5"),
                "entryentity", entry());
        list.getBillList().select(declare.getLong("id"), small.getLong("id"));
        list.invokeOperation("apply");
        // List messages read "kind: text", and a confirmation ends with the operation it resumes
        // in brackets.
        assertTrue(list.getMessages().contains("confirm: fzybhz:VAT001 VAT002 存在汇总纳税分支机构，确定手工申报吗？ [apply]"));
        list.answerConfirm(MessageBoxResult.Yes);
        DynamicObject big = Store.byId("tcvat_nsrxx", declare.getLong("id"));
        // The row with 100 due stays unpaid once declared, while the 0.5 row becomes nopay.
        assertEquals("declared unpaid", big.getString("declarestatus") + " " + big.getString("paystatus"));
        small = Store.byId("tcvat_nsrxx", small.getLong("id"));
        assertEquals("declared nopay", small.getString("declarestatus") + " " + small.getString("paystatus"));
    }

    @Test
    public void scopeRefusalDirectDeclareAndImport() {
        // the list shows the app's declaration types
        assertTrue(String.valueOf(list.getBillList().getFilterParameter().getFilter()).contains("zzsybnsr"));

        list.invokeOperation("apply");
        assertTrue(list.getMessages().contains("tip: 请先选择需要执行的记录。"));
        // With nothing selected, apply gives a tip and is cancelled.
        assertTrue(list.getMessages().contains("operation cancelled: apply"));

        // invalid takes one declaration at a time
        list.getBillList().select(declare.getLong("id"), declare.getLong("id") + 1);
        // invalid refuses a selection of two rows with an error message.
        list.invokeOperation("invalid");
        assertTrue(list.getMessages().contains("error: 只能选择一条数据作废申报。"));

        // direct declare: confirmed, the declaration is declaring, a declare record kept and the job dispatched
        list.getBillList().select(declare.getLong("id"));
        list.invokeOperation("directdeclare");
        assertTrue(list.getMessages().contains("confirm: 发送申报后无法撤销，确定申报吗？ [directdeclare]"));
        // Yes sets the row to declaring, keeps one declare record and adds a scheduled job.
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals("declaring", Store.byId("tcvat_nsrxx", declare.getLong("id")).getString("declarestatus"));
        assertEquals(1, Store.rows("tsate_declare_record").size());
        List<DynamicObject> jobs = Store.rows("sch_job");
        // The newest job is the one checked, so earlier job rows do not matter.
        assertEquals("kd.taxc.tctb.formplugin.task.DirectDeclareTask", jobs.get(jobs.size() - 1).getString("taskclassname"));
        assertTrue(list.getMessages().contains("success: 开始申报！"));

        list.invokeOperation("import");
        // Import opens the bdtaxr_import_dialog_new form as the latest shown form, with source
        // "declare".
        FormShowParameter dialog = list.getShownForms().get(list.getShownForms().size() - 1);
        assertEquals("bdtaxr_import_dialog_new", dialog.getFormId());
        assertEquals("declare", dialog.getCustomParam("source"));
    }
}
