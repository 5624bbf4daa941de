/*
 * Checks that the draft, accrual, data-sync and tax-refund senders each publish JSON messages on
 * their own queue, with fields taken from stored rows. MQTestData.save writes a row from JSON-like
 * text, and messages(queue) returns the messages sent to a queue in send order. reset runs before
 * the test.
 */
package kd.taxc.bdtaxr.common.mq;

import static kd.taxc.bdtaxr.common.mq.MQTestData.messages;
import static kd.taxc.bdtaxr.common.mq.MQTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.accrual.AccrualMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.mq.draft.DraftMQSender;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQSender;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQType;

public class DraftAccrualSyncRefundMQSenderTest {

    @Before
    public void setUp() {
        MQTestData.reset();
    }

    @Test
    public void eachSenderPutsItsMessageOnItsQueue() {
        save("tctb_draft_main", "{id:901,templatetype:'draft_zzsybnsr',draftpurpose:'nssb',type:'WP01',billno:'DG901',"
                + "billstatus:'A',org:{entity:'bos_org',id:100},startdate:'2024-03-01',enddate:'2024-03-31'}");
        DynamicObject draft = BusinessDataServiceHelper.loadSingle(901L, "tctb_draft_main");
        // Sends a SAVE for one draft with its own period dates, then a DELETE for a one-item list;
        // they are messages 0 and 1 of the queue.
        DraftMQSender.sendMQ(draft, draft.getDate("startdate"), draft.getDate("enddate"), DeclareMQType.DRAFT.name(), "SAVE");
        DraftMQSender.sendMQ(Collections.singletonList(draft), DeclareMQType.DRAFT.name(), "DELETE");
        JSONObject saved = messages("taxc.common.draft.taxableList").get(0);
        assertEquals("zzs", saved.getString("tax"));
        // 草稿类型为空时按模板类型取得的草稿类型随消息发出，与税种一致
        assertEquals("zzs", saved.getString("drafttype"));
        assertEquals("SAVE", saved.getString("event"));
        assertEquals("2024-03-31", saved.getString("skssqz"));
        // The org goes out as its id, 100, not as an object.
        assertEquals(100L, saved.getLongValue("org"));
        assertEquals("DELETE", messages("taxc.common.draft.taxableList").get(1).getString("event"));

        save("tpo_declare_main_tsd", "{id:902,templatetype:{entity:'tpo_templatetype',id:1077,number:'draft_zzsybnsr_sjjt'},"
                + "org:{entity:'bos_org',id:100},taxsystem:{entity:'bd_taxationsys',id:9001},accountsettype:'month',"
                + "taxareagroup:{entity:'bastax_taxareagroup',id:9101},taxtype:{entity:'bd_taxcategory',id:1},"
                + "skssqq:'2024-03-01',skssqz:'2024-03-31'}");
        AccrualMQSender.sendMQ(BusinessDataServiceHelper.loadSingle(902L, "tpo_declare_main_tsd"));
        JSONObject accrual = messages("taxc.common.accrual.accrualList").get(0);
        // Accrual messages carry base data as ids: taxsystem 9001, and the template type as 1077
        // in text rather than its number.
        assertEquals(9001L, accrual.getLongValue("taxsystem"));
        assertEquals("1077", accrual.getString("templatetype"));

        DataSynchronizeMQSender.sendMessage(new SynchronizeParam(903L, "zzsybnsr", 100L));
        // QUEUE is the sender's public constant, so the test reads the same queue the sender
        // writes to.
        JSONObject sync = messages(DataSynchronizeMQSender.QUEUE).get(0);
        assertEquals(903L, sync.getLongValue("id"));
        assertEquals("zzsybnsr", sync.getString("templateType"));

        save("tcvat_zzs_declare_list", "{id:904,type:'zzsxgmnsr',org:{entity:'bos_org',id:100},skssqq:'2024-03-01',skssqz:'2024-03-31'}");
        save("tcvat_taxrefund", "{id:905,org:{entity:'bos_org',id:100},skssqq:'2024-03-01',skssqz:'2024-03-31',"
                + "bqsqthclldtse:1200.00,bqsqthzlldtse:300.00}");
        save("tcvat_taxrefund", "{id:906,org:{entity:'bos_org',id:100},skssqq:'2024-04-01',skssqz:'2024-04-30'}");
        // Loads every tcvat_taxrefund row, using an empty field list and a null filter; the checks
        // below expect 905 before 906.
        TaxRefundMQSender.sendMQ(java.util.Arrays.asList(BusinessDataServiceHelper.load("tcvat_taxrefund", "", null)),
                TaxRefundMQType.TAX_REFUND.name(), "NEW");
        JSONObject refund = messages("taxc.common.declare.statistics").get(0);
        assertEquals("001", refund.getString("tax"));
        assertEquals("NEW", refund.getString("event"));
        // Row 905 matches declaration list 904 on org and period, so its type is zzsxgmnsr; 906
        // falls in April with no list row and gets no type.
        assertEquals("zzsxgmnsr", refund.getString("type"));
        // The amount keeps its two decimals: 1200.00.
        assertEquals("1200.00", refund.getBigDecimal("bqsqthclldtse").toPlainString());
        assertNull(messages("taxc.common.declare.statistics").get(1).get("type"));
    }
}
