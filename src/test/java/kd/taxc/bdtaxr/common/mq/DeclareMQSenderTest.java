/*
 * Checks the messages DeclareMQSender puts on the three declaration queues. Each test seeds
 * tcvat_nsrxx rows through declare and reads the queues back as JSON. taxTypes reduces a message
 * to the taxType of each data entry, in order. The cases cover a VAT declaration split into tax
 * and surcharge entries with payment amounts, how other declaration types split, messages sent
 * before a delete, tcret messages and a taxable-list message.
 */
package kd.taxc.bdtaxr.common.mq;

import static kd.taxc.bdtaxr.common.mq.MQTestData.messages;
import static kd.taxc.bdtaxr.common.mq.MQTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareMQSenderTest {

    /**
     * Messages pile up on each queue across sends within a test, so a later index counts the
     * earlier sends.
     */
    private static final String ELE = "taxc.common.declare.eleUpdate";
    private static final String STAT = "taxc.common.declare.statistics";
    private static final String LIST = "taxc.common.declare.taxableList";

    @Before
    public void setUp() {
        // reset empties store, broker, host database and log, so queue indices start at zero in
        // each test. The two tax categories give ids 1 and 7 their numbers.
        MQTestData.reset();
        save("bd_taxcategory", "{id:1,number:'001'}");
        save("bd_taxcategory", "{id:7,number:'007'}");
    }

    /**
     * Saves and reloads a declaration of the given type with org 100, tax authority 300 and a
     * March 2024 period. Its billno is SB followed by the id.
     */
    private static DynamicObject declare(long id, String type) {
        save("tcvat_nsrxx", "{id:" + id + ",type:'" + type + "',billno:'SB" + id + "',org:{entity:'bos_org',id:100},"
                + "skssqq:'2024-03-01',skssqz:'2024-03-31',declarestatus:'declared',paystatus:'unpay',"
                + "taxauthority:{entity:'bd_taxauthority',id:300},datatype:'1',billstatus:'C'}");
        return BusinessDataServiceHelper.loadSingle(id, "tcvat_nsrxx");
    }

    private static List<String> taxTypes(JSONObject message) {
        List<String> out = new ArrayList<>();
        for (Object d : message.getJSONArray("data")) {
            out.add(((JSONObject) d).getString("taxType"));
        }
        return out;
    }

    @Test
    public void vatDeclarationSplitsIntoVatAndSurchargesWithPayData() {
        DynamicObject nsrxx = declare(501L, "zzsybnsr");
        // Adds a declare entry with ewblxh 3 and two payment records, for zzs and cswhjss, all
        // under sbbid 501.
        save("tctb_declare_entry", "{sbbid:501,ewblxh:'3'}");
        save("bdtaxr_pay_record", "{sbbid:501,taxtype:'zzs',sjje:1000.50,paydate:'2024-04-15'}");
        save("bdtaxr_pay_record", "{sbbid:501,taxtype:'cswhjss',sjje:70.04,paydate:'2024-04-15'}");

        // The event audit comes back upper-cased as AUDIT in the message.
        DeclareMQSender.sendMQ(nsrxx, null, DeclareMQType.DECLARE.name(), "audit");

        for (String queue : Arrays.asList(ELE, STAT, LIST)) {
            assertEquals(queue, 1, messages(queue).size());
        }
        JSONObject m = messages(ELE).get(0);
        assertEquals("zzs", m.getString("tax"));
        assertEquals("AUDIT", m.getString("event"));
        assertEquals("501", m.getString("sbbid"));
        assertEquals(100L, m.getLongValue("org"));
        assertEquals(300L, m.getLongValue("taxauthority"));
        assertEquals("2024-03-01", m.getString("skssqq"));
        // There are four data entries. The first two carry the paid amounts 1000.50 and 70.04, and
        // the third has no payment record, so its amount is zero.
        assertEquals(Arrays.asList("1", "6", "19", "20"), taxTypes(m));
        JSONArray data = m.getJSONArray("data");
        assertEquals("1000.50", data.getJSONObject(0).getBigDecimal("sjje").toPlainString());
        // The paydate text 2024-04-15 is sent as a full timestamp at midnight.
        assertEquals("2024-04-15 00:00:00", data.getJSONObject(0).getString("paydate"));
        assertEquals("70.04", data.getJSONObject(1).getBigDecimal("sjje").toPlainString());
        assertEquals(0, data.getJSONObject(2).getBigDecimal("sjje").signum());
        assertEquals("tcvat_zzs_declare_list", data.getJSONObject(0).getString("entityName"));
        assertEquals("1", data.getJSONObject(0).getString("tableType"));
        // The taxable-list message is equal to the ele-update message.
        assertEquals(m, messages(LIST).get(0));
    }

    @Test
    public void vatWithoutSurchargeRowsStaysOneAndSurchargeAndPropertyTaxSplit() {
        // Unlike 501, no declare entry row is saved for 502, and its statistics message holds the
        // single entry 1.
        DeclareMQSender.sendMQ(declare(502L, "zzsybnsr"), null, "DECLARE", "submit");
        DeclareMQSender.sendMQ(declare(503L, "fjsf"), null, "DECLARE", "submit");
        DeclareMQSender.sendMQ(declare(504L, "fcs"), null, "DECLARE", "submit");

        List<JSONObject> sent = messages(STAT);
        assertEquals(Arrays.asList("1"), taxTypes(sent.get(0)));
        assertEquals(Arrays.asList("6", "19", "20"), taxTypes(sent.get(1)));
        assertEquals(Arrays.asList("7", "9"), taxTypes(sent.get(2)));
    }

    @Test
    public void beforeDeleteTcretAndTaxableListMessages() {
        DynamicObject ccxws = declare(505L, "ccxws");
        DeclareMQMessageData fcs = new DeclareMQMessageData();
        fcs.setTaxType("7");
        fcs.setSkssqq("2024-01-01");
        fcs.setSkssqz("2024-03-31");
        DeclareMQMessageData yhs = new DeclareMQMessageData();
        yhs.setTaxType("8");
        yhs.setSkssqq("2024-03-01");
        yhs.setSkssqz("2024-03-31");
        // The given data list supplies the entries, taxTypes 7 and 8. Each keeps its own period,
        // so fcs keeps its January start.
        DeclareMQSender.sendMQBeforeDelete(ccxws, ccxws.getDate("skssqq"), ccxws.getDate("skssqz"), "DECLARE", "delete",
                Arrays.asList(fcs, yhs));
        JSONObject deleted = messages(ELE).get(0);
        assertEquals("DELETE", deleted.getString("event"));
        assertEquals(Arrays.asList("7", "8"), taxTypes(deleted));
        assertEquals("2024-01-01", deleted.getJSONArray("data").getJSONObject(0).getString("skssqq"));

        DynamicObject fcsDeclare = declare(506L, "fcs");
        // A start of 2024-03-10 is expected to be sent as 2024-03-01, the first day of its month.
        fcsDeclare.set("skssqq", DateUtils.stringToDate("2024-03-10"));
        DeclareMQSender.sendTcretMQ(fcsDeclare, new DynamicObject[0], "DECLARE", "audit", "tcret_declare_main");
        JSONObject tcret = messages(STAT).get(1);
        assertEquals("2024-03-01", tcret.getString("skssqq"));
        assertEquals(Arrays.asList("7", "9"), taxTypes(tcret));

        // After this send the ele-update queue holds two messages, and the taxable-list message at
        // index 2 has event PAY and no data field.
        DeclareMQSender.sendTaxableListMQ(declare(507L, "yhs"), null, null, "DECLARE", "pay");
        assertEquals(2, messages(ELE).size());
        JSONObject taxable = messages(LIST).get(2);
        assertEquals("PAY", taxable.getString("event"));
        assertEquals("yhs", taxable.getString("tax"));
        assertNull(taxable.get("data"));
    }
}
