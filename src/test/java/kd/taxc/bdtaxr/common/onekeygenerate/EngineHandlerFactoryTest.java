/*
 * Checks EngineHandlerFactory. The handler made for zzsxgmnsr runs one-key generation for org 100
 * over the first quarter of 2024. An unknown type makes createHandler throw. setUp saves an org, a
 * code rule for tctb_draft_main, an income row holding the stale period "old", and an existing
 * draft OLD for the same org, template type and period. The test can then see the run replace that
 * draft, rewrite the income period and put the new draft id in the page cache.
 */
package kd.taxc.bdtaxr.common.onekeygenerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.mvc.cache.PageCache;
import kd.taxc.bdtaxr.common.mq.MQTestData;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class EngineHandlerFactoryTest {

    @Before
    public void setUp() {
        MQTestData.reset();
        MQTestData.save("bos_org", "{'id':100,'name':'A'}");
        MQTestData.save("bos_coderule", "{'bizobject':'tctb_draft_main','prefix':'X-'}");
        MQTestData.save("tcvat_draft_income", "{'org':100,'skssqq':'old'}");
        MQTestData.save("tctb_draft_main", "{'org':100,'templatetype':'draft_zzsxgmnsr','draftpurpose':'nssb','billno':'OLD',"
                + "'startdate':'2024-01-01','enddate':'2024-03-31','status':'5'}");
    }

    @Test
    public void oneKeyGenerateReplacesTheDraftNumbersItAndRunsTheEngines() {
        EngineHandler handler = EngineHandlerFactory.createHandler("zzsxgmnsr");
        PageCache cache = new PageCache("page1");
        // The EngineModel carries the page cache, and the handler leaves the new draft's id in it
        // under draftId.
        handler.execute(new EngineModel("100", "2024-01-01", "2024-03-31", "zzsxgmnsr", cache));

        List<DynamicObject> drafts = Store.rows("tctb_draft_main");
        // One row is left and its billno is new, so the old draft was replaced and not added to.
        assertEquals(1, drafts.size());
        DynamicObject draft = drafts.get(0);
        assertEquals("2", draft.getString("status"));
        assertEquals("ajsb", draft.getString("deadline"));
        assertTrue(draft.getString("billno").startsWith("VAT-WP02-"));
        assertEquals("WP02", draft.getString("type"));
        assertEquals(draft.getString("id"), cache.get("draftId"));
        List<DynamicObject> income = Store.rows("tcvat_draft_income");
        assertEquals(1, income.size());
        // The income row's period start is rewritten from "old" to the run's start date.
        assertEquals("2024-01-01", income.get(0).getString("skssqq"));
        List<JSONObject> sent = MQTestData.messages("taxc.common.draft.taxableList");
        // The first taxableList message is a DELETE and the last carries the new billno.
        assertEquals("DELETE", sent.get(0).getString("event"));
        assertEquals(draft.getString("billno"), sent.get(sent.size() - 1).getString("billno"));
    }

    @Test
    public void aTypeWithoutAHandlerIsRefused() {
        // createHandler is expected to throw. The catch returns on a message starting with the
        // type name, and falling through fails the test.
        try {
            EngineHandlerFactory.createHandler("unknown");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("unknown对应的服务实现在"));
            return;
        }
        throw new AssertionError("expected a refusal");
    }
}
