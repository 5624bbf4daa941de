/*
 * Checks StatusUtils creating, updating, reading and deleting a draft status row keyed by template
 * type, org, period and a kind argument, and the queue messages this sends. "nssb" drafts are
 * stored in tctb_draft_main and sent to the taxableList topic; "sjjt" drafts are stored in
 * tpo_declare_main_tsd and sent to accrualList. setUp resets the queue test data and seeds org 100
 * with a March 2024 declaration info row.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.mq.MQTestData;

public class StatusUtilsTest {

    @Before
    public void setUp() {
        MQTestData.reset();
        MQTestData.save("bos_org", "{'id':100,'name':'A'}");
        // This row's billno SBB01 is expected to become the draft's sbbno, matched by org and
        // period.
        MQTestData.save("tcvat_nsrxx", "{'org':100,'type':'zzsybnsr','billno':'SBB01','skssqq':'2024-03-01','skssqz':'2024-03-31'}");
    }

    @Test
    public void draftStatusCreatedUpdatedQueriedAndDeleted() {
        DynamicObject draft = StatusUtils.createStatus("draft_zzsybnsr", "100", "2024-03-01", "2024-03-31", "1", "nssb", "100");
        // Creating the same key a second time returns null, so no duplicate row is made.
        assertNull(StatusUtils.createStatus("draft_zzsybnsr", "100", "2024-03-01", "2024-03-31", "1", "nssb", "100"));
        DynamicObject row = Store.byId("tctb_draft_main", draft.getPkValue());
        // deadline and drafttype are derived for this template type rather than passed in.
        assertEquals("aysb", row.getString("deadline"));
        assertEquals("zzs", row.getString("drafttype"));
        assertEquals("SBB01", row.getString("sbbno"));
        assertEquals("1", row.getString("isdeclare"));

        StatusUtils.updateStatus("draft_zzsybnsr", "100", "2024-03-01", "2024-03-31", "3", "nssb");
        // A null kind still finds the "nssb" row created above.
        assertEquals("3", StatusUtils.getStatus("draft_zzsybnsr", "100", "2024-03-01", "2024-03-31", null));
        // A period with no row reads as status "1".
        assertEquals("1", StatusUtils.getStatus("draft_zzsybnsr", "100", "2024-04-01", "2024-04-30", "nssb"));
        assertEquals(draft.getPkValue(), StatusUtils.queryOne("draft_zzsybnsr", "100", "2024-03-01", "2024-03-31", "nssb").get("id"));

        StatusUtils.delete("draft_zzsybnsr", "100", "2024-03-01", "2024-03-31", "nssb");
        assertEquals(0, Store.rows("tctb_draft_main").size());
        // The first message on the topic is SAVE and the second is DELETE.
        List<JSONObject> sent = MQTestData.messages("taxc.common.draft.taxableList");
        assertEquals("SAVE", sent.get(0).getString("event"));
        assertEquals("DELETE", sent.get(1).getString("event"));
    }

    @Test
    public void accrualDraftsGoToTheAccrualMain() {
        // An "sjjt" draft is expected to leave tctb_draft_main empty.
        StatusUtils.createStatus("draft_zzsybnsr_sjjt", "100", "2024-03-01", "2024-03-31", "2", "sjjt", "100");
        assertEquals(0, Store.rows("tctb_draft_main").size());
        assertEquals("2", StatusUtils.getStatus("draft_zzsybnsr_sjjt", "100", "2024-03-01", "2024-03-31", "sjjt"));
        StatusUtils.updateStatus("draft_zzsybnsr_sjjt", "100", "2024-03-01", "2024-03-31", "4", "sjjt");
        assertEquals("4", StatusUtils.queryOne("draft_zzsybnsr_sjjt", "100", "2024-03-01", "2024-03-31", "sjjt").getString("status"));
        StatusUtils.delete("draft_zzsybnsr_sjjt", "100", "2024-03-01", "2024-03-31", "sjjt");
        assertEquals(0, Store.rows("tpo_declare_main_tsd").size());
        // Exactly two accrual messages are expected, with orgid sent as a number.
        List<JSONObject> sent = MQTestData.messages("taxc.common.accrual.accrualList");
        assertEquals(2, sent.size());
        assertEquals(100L, sent.get(0).getLongValue("orgid"));
    }
}
