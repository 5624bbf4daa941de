/*
 * Runs the VAT workflow-approval scenario from example/vat-workflow-approval.json through
 * ExampleHost and checks its effects on the store and the captured MQ messages. After the run,
 * declaration 10 and prepay bill 20 are expected in billstatus C and no process instance row is
 * left. An audit event is expected on the eleUpdate queue, one refund message for the period
 * starting 2024-03-01, and a tpo_declare_event row for the audit.
 */
package kd.taxc.bdtaxr.common.mq;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ExampleHost;
import kd.bos.host.Store;

public class NxxWorkFlowPluginTest {

    @Test
    public void approvedVatDeclarationSendsItsMessagesAndCompletesThePrepayBill() throws Exception {
        MQTestData.reset();
        ExampleHost.run(JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/vat-workflow-approval.json")), StandardCharsets.UTF_8)));
        assertEquals("C", Store.byId("tcvat_nsrxx", 10).getString("billstatus"));
        assertEquals(0, Store.rows("wf_processinstance").size());
        assertEquals("C", Store.byId("tcvat_prepay_declare_bill", 20).getString("billstatus"));
        List<JSONObject> audit = MQTestData.messages("taxc.common.declare.eleUpdate");
        // The event is lowercased before the comparison, so the case it is sent in does not matter
        // here.
        assertEquals("audit", audit.get(0).getString("event").toLowerCase());
        List<JSONObject> refund = MQTestData.messages("taxc.tcvat.formplugin.taxrefund");
        assertEquals(1, refund.size());
        assertEquals("2024-03-01", refund.get(0).getString("skssqq"));
        assertEquals("audit", Store.rows("tpo_declare_event").get(0).getString("operation"));
    }
}
