/*
 * Tests DeclareUtils over one declaration bill (id 10, billno SBB01) seeded through MQTestData,
 * which also records the messages the code publishes. Each test drives submit, audit or unaudit on
 * the bill through the run helper, then checks the bill's billstatus in Store, the messages left
 * on the FormView and rows written to other entities. Further rows saved inside a test switch on
 * the refusal rules: risk items, refund applications, workflow definitions and pay records.
 */
package kd.taxc.bdtaxr.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.mq.MQTestData;

public class DeclareUtilsTest {

    private FormView view;

    @Before
    public void setUp() {
        MQTestData.reset();
        MQTestData.save("bos_org", "{'id':100,'name':'A','enable':'1'}");
        MQTestData.save("tctb_tax_main", "{'orgid':100,'taxationsys':1}");
        MQTestData.save("bos_devportal_bizapp", "{'id':'APP1','number':'tcvat'}");
        // The bill starts in billstatus A with declarestatus editing for org 100 and the period
        // March 2024. The refusal messages quote both.
        MQTestData.save("tcvat_nsrxx", "{'id':10,'billno':'SBB01','type':'zzsybnsr','billstatus':'A','datatype':'1','declarestatus':'editing',"
                + "'org':{'entity':'bos_org','id':100,'name':'A'},'skssqq':'2024-03-01','skssqz':'2024-03-31'}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_declare_home");
        parameter.setAppId("tcvat");
        view = new FormView(parameter, new FormDataModel("tcvat_declare_home"));
    }

    /**
     * Always acts on bill 10 of tcvat_nsrxx with the final flag false. The result tells whether
     * the operation went through.
     */
    private boolean run(String operation) {
        return DeclareUtils.submit(view, Collections.singletonList(10L), operation, "tcvat_nsrxx", false);
    }

    private String status() {
        return Store.byId("tcvat_nsrxx", 10).getString("billstatus");
    }

    @Test
    public void submitThenAuditSavesTheStatusHistoryAndMessages() {
        // Order matters: audit succeeds only after submit has moved the bill from A to B; audit
        // then moves it to C.
        assertTrue(run("submit"));
        assertEquals("B", status());
        assertTrue(run("audit"));
        assertEquals("C", status());
        // Index 0 holds the submit message, so index 1 is the audit's message.
        assertEquals("success: 操作成功。", view.getMessages().get(1));
        assertTrue(Store.rows("tctb_history_record").size() > 0);
        // The operation log row takes bizappid from the bos_devportal_bizapp row whose number is
        // tcvat.
        assertEquals("APP1", Store.rows("bos_log_operation").get(0).getString("bizappid"));
        assertEquals(1, MQTestData.messages("taxc.tcvat.formplugin.taxrefund").size());
        assertEquals("AUDIT", MQTestData.messages("taxc.common.declare.eleUpdate").get(0).getString("event"));
        assertEquals("audit", Store.rows("tpo_declare_event").get(0).getString("operation"));
    }

    @Test
    public void statusRulesRefundApplyAndRiskControlRefuse() {
        // Audit on a bill still in A is refused, and the message names org A and period 2024-03.
        assertFalse(run("audit"));
        assertEquals("error: “A”组织“2024-03”属期:单据状态必须为已提交才能审核。", view.getMessages().get(0));
        // A risk row with itemtype "2" for sbbid 10 is expected to block submit and leave the bill
        // in A.
        MQTestData.save("bdtaxr_declare_risk", "{'sbbid':10,'itemtype':'2','itemname':'R'}");
        assertFalse(run("submit"));
        assertEquals("A", status());
        // The status is set straight to C so that unaudit gets past the status rule and meets the
        // refund-application check.
        Store.byId("tcvat_nsrxx", 10).set("billstatus", "C");
        MQTestData.save("tcvat_tax_refund_apply", "{'org':100,'type':'tcvat_taxrefund','skssqq':'2024-03-01','skssqz':'2024-03-31'}");
        assertFalse(run("unaudit"));
        assertEquals("C", status());
        // Messages 0 and 1 come from the two refusals above, so the refund message is the third.
        assertTrue(view.getMessages().get(2).contains("SBB01:存在留抵退税申请表。"));
    }

    @Test
    public void withAnEnabledWorkflowSubmitStartsTheProcess() {
        // An enabled process definition for tcvat_nsrxx makes submit start a workflow. The bill
        // still reaches B, yet the process for bill 10 is expected to be unfinished.
        MQTestData.save("wf_processdefinition", "{'entrabill':'tcvat_nsrxx','enable':'enable'}");
        assertTrue(run("submit"));
        assertEquals("B", status());
        assertFalse(DeclareUtils.checkDeclareDataInWorkFlowProcessFinished("10", "declare"));
    }

    @Test
    public void correctionAndInvalidationChecksAndTheRiskDialog() {
        // rectify needs declarestatus declared. invalid also needs a pay status other than paid.
        // Even when unpaid, a pay record with isvoucher "1" blocks it.
        assertEquals("只有“申报成功”的数据，才能更正申报。", DeclareUtils.checkGzZfInfo("rectify", 10L));
        Store.byId("tcvat_nsrxx", 10).set("declarestatus", "declared");
        Store.byId("tcvat_nsrxx", 10).set("paystatus", "paid");
        assertNull(DeclareUtils.checkGzZfInfo("rectify", 10L));
        assertEquals("只有“未缴款”或“无需缴款”的数据，才能作废申报。", DeclareUtils.checkGzZfInfo("invalid", 10L));
        Store.byId("tcvat_nsrxx", 10).set("paystatus", "unpaid");
        MQTestData.save("bdtaxr_pay_record", "{'sbbid':'10','isvoucher':'1'}");
        assertEquals("税金缴纳单已生成凭证，请先删除凭证再操作。", DeclareUtils.checkGzZfInfo("invalid", 10L));
        // The risk dialog is expected to open bdtaxr_declare_risk_view with the bill id passed as
        // custom parameter sbbid.
        DeclareUtils.showRiskDialog("10", view);
        assertEquals("bdtaxr_declare_risk_view", view.getShownForms().get(0).getFormId());
        assertEquals("10", view.getShownForms().get(0).getCustomParams().get("sbbid"));
    }
}
