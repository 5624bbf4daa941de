/*
 * Tests how OverSeaMQSender turns declaration drafts and pay/refund bills into messages on the
 * statistics and eleUpdate queues. Rows are saved through MQTestData and loaded back with
 * BusinessDataServiceHelper, so the sender works on stored objects. setUp calls MQTestData.reset
 * before saving two taxation systems, DEU with currency 21 and USA with currency 22. The exact
 * message counts the tests assert rely on that reset. The tests read the captured messages by
 * queue name, and then by topic and by the position of each data row.
 */
package kd.taxc.bdtaxr.common.mq.oversea;

import static kd.taxc.bdtaxr.common.mq.MQTestData.messages;
import static kd.taxc.bdtaxr.common.mq.MQTestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.MQTestData;

public class OverSeaMQSenderTest {

    /**
     * Queue names the tests read messages from.
     */
    private static final String STAT = "taxc.common.declare.statistics";
    private static final String ELE = "taxc.common.declare.eleUpdate";

    @Before
    public void setUp() {
        MQTestData.reset();
        save("bd_taxationsys", "{id:9001,number:'DEU',currency:{entity:'bd_currency',id:21,number:'EUR'}}");
        save("bd_taxationsys", "{id:9002,number:'USA',currency:{entity:'bd_currency',id:22,number:'USD'}}");
    }

    /**
     * Saves one draft with billno "D" plus its id and the given purpose, taxation system and
     * template type number, then loads it back. Org, area group, tax type and the March 2024
     * period are the same for every draft. For example, draft(701L, "nssb", 9001L, ...) gives
     * billno D701 under DEU.
     */
    private static DynamicObject draft(long id, String purpose, long taxsystem, String templateType) {
        save("tpo_declare_main_tsd", "{id:" + id + ",draftpurpose:'" + purpose + "',billno:'D" + id + "',billstatus:'C',"
                + "datatype:'1',org:{entity:'bos_org',id:100},taxsystem:{entity:'bd_taxationsys',id:" + taxsystem + "},"
                + "taxareagroup:{entity:'bastax_taxareagroup',id:9101},taxtype:{entity:'bd_taxcategory',id:1},"
                + "templatetype:{entity:'tpo_templatetype',id:77,number:'" + templateType + "'},"
                + "skssqq:'2024-03-01',skssqz:'2024-03-31'}");
        return BusinessDataServiceHelper.loadSingle(id, "tpo_declare_main_tsd");
    }

    @Test
    public void draftsOfEachPurposeCarryTheirTaxationSystemsCurrency() {
        List<DynamicObject> drafts = Arrays.asList(draft(701L, "nssb", 9001L, "Overseas_VAT"),
                draft(702L, "nssb", 9002L, "USA_CIT"), draft(703L, "sjjt", 9001L, "overseas_jt"));

        OverSeaMQSender.sendMQ(drafts, "AUDIT", "gtcp_normal_draft_list");

        List<JSONObject> stat = messages(STAT);
        // Three drafts give two statistics messages. The two nssb drafts share one OVERSEADRAFT
        // message, and the sjjt draft goes into an ACCRUALDRAFT message.
        assertEquals(2, stat.size());
        // For AUDIT, the same messages are expected on both queues.
        assertEquals(stat, messages(ELE));
        // The test does not rely on the order of the two messages, so it picks the OVERSEADRAFT
        // one by its topic.
        JSONObject nssb = stat.get(0).getString("topic").equals("OVERSEADRAFT") ? stat.get(0) : stat.get(1);
        JSONArray data = nssb.getJSONArray("overSeaDraftMQMessageData");
        // Each draft takes the currency of its taxation system, in the order passed: 701 under
        // 9001 gives 21, and 702 under 9002 gives 22.
        assertEquals(21L, data.getJSONObject(0).getLongValue("currency"));
        assertEquals(22L, data.getJSONObject(1).getLongValue("currency"));
        assertEquals("4", data.getJSONObject(0).getString("businessSource"));
        assertEquals("1", data.getJSONObject(0).getString("tableType"));
        assertEquals("gtcp_normal_draft_list", data.getJSONObject(0).getString("entityName"));
        // A reference comparison is enough here because nssb was taken from this same list.
        JSONObject accrual = nssb == stat.get(0) ? stat.get(1) : stat.get(0);
        assertEquals("ACCRUALDRAFT", accrual.getString("topic"));
        // Accrual rows carry businessSource 2 and tableType 3, where the nssb rows carry 4 and 1.
        assertEquals("2", accrual.getJSONArray("overSeaDraftMQMessageData").getJSONObject(0).getString("businessSource"));
        assertEquals("3", accrual.getJSONArray("overSeaDraftMQMessageData").getJSONObject(0).getString("tableType"));
    }

    @Test
    public void eventDecidesTheQueuesAndDraftEntityNameIsTheDefault() {
        // No entity name is passed, so the data rows are expected to name tpo_declare_main_tsd.
        OverSeaMQSender.sendMQ(Arrays.asList(draft(704L, "nssb", 9001L, "Overseas_VAT")), "UNAUDIT");
        OverSeaMQSender.sendMQ(Arrays.asList(draft(705L, "nssb", 9001L, "Overseas_VAT")), "DELETE");
        // UNAUDIT reaches only the statistics queue and DELETE only the eleUpdate queue, one
        // message each.
        assertEquals(1, messages(STAT).size());
        assertEquals("UNAUDIT", messages(STAT).get(0).getString("event"));
        assertEquals("tpo_declare_main_tsd",
                messages(STAT).get(0).getJSONArray("overSeaDraftMQMessageData").getJSONObject(0).getString("entityName"));
        assertEquals(1, messages(ELE).size());
        assertEquals("DELETE", messages(ELE).get(0).getString("event"));
    }

    @Test
    public void payAndRefundRowsGoToStatisticsUnderTheirDraft() {
        // Bill 801 points to draft 701. Bill 802, saved next, has no draft.
        save("gtcp_payrefund_bill", "{id:801,billno:'P801',org:{entity:'bos_org',id:100},"
                + "taxationsys:{entity:'bd_taxationsys',id:9001},taxareagroup:{entity:'bastax_taxareagroup',id:9101},"
                + "taxcategory:{entity:'bd_taxcategory',id:1},skssqq:'2024-03-01',skssqz:'2024-03-31',amount:250.00,"
                + "datasouce:'1',payrefstatus:'paid',draftid:{entity:'tpo_declare_main_tsd',id:701,billno:'D701'}}");
        save("gtcp_payrefund_bill", "{id:802,billno:'P802',org:{entity:'bos_org',id:100},amount:-40.00,datasouce:'2',"
                + "taxationsys:{entity:'bd_taxationsys',id:9001},payrefstatus:'refunded'}");
        // Loads the pay/refund bills with a null filter. The test expects both saved bills back,
        // in save order.
        OverSeaMQSender.sendMQForPayRefund(Arrays.asList(BusinessDataServiceHelper.load("gtcp_payrefund_bill", "", null)),
                "PAYREFUND");

        JSONObject m = messages(STAT).get(0);
        assertEquals("OVERSEAPAYFUND", m.getString("topic"));
        JSONArray data = m.getJSONArray("overSeaPayRefundMQMessageData");
        // A bill with a draft is reported under the draft's id and billno, 701 and D701, not under
        // its own.
        assertEquals(701L, data.getJSONObject(0).getLongValue("id"));
        assertEquals("D701", data.getJSONObject(0).getString("billNo"));
        // The expected dataType is 999 for bill 801 and 1000 for bill 802.
        assertEquals("999", data.getJSONObject(0).getString("dataType"));
        assertEquals("5", data.getJSONObject(0).getString("businessSource"));
        // A bill without a draft keeps its own id, billno and entity name.
        assertEquals(802L, data.getJSONObject(1).getLongValue("id"));
        assertEquals("P802", data.getJSONObject(1).getString("billNo"));
        assertEquals("1000", data.getJSONObject(1).getString("dataType"));
        assertEquals("gtcp_payrefund_bill", data.getJSONObject(1).getString("entityName"));
    }
}
