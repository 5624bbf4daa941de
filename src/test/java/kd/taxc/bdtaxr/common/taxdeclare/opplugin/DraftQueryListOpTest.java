/*
 * Drives the delete and submit list operations of DraftQueryListOp through ExampleHost, using one
 * shared data set: three drafts, one declaration, and income and risk rows tied to the drafts.
 * Each test appends its own run step to DATA through scenario. MQTestData is reset first, so the
 * taxableList topic holds only the messages of that run.
 */
package kd.taxc.bdtaxr.common.taxdeclare.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ExampleHost;
import kd.bos.host.Broker;
import kd.bos.host.HostLog;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.mq.MQTestData;

/** Drafts deleted and submitted from the start, as list operations with DraftQueryListOp. */
public class DraftQueryListOpTest {

    /**
     * Only draft 1 has neither a jtnumber nor a declaration for its org and period. Draft 2
     * carries JT-01, and draft 3 matches declaration 30 (org 200, March 2024, billstatus B). The
     * delete test therefore expects drafts 2 and 3 to survive.
     */
    private static final String DATA = "{'operations':{'tctb_draft_main':['" + DraftQueryListOp.class.getName() + "']},"
            + "'data':{'bos_org':[{'id':100,'name':'A'},{'id':200,'name':'B'}],"
            + "'tctb_draft_main':["
            + "{'id':1,'org':{'entity':'bos_org','id':100,'name':'A'},'templatetype':'draft_zzsybnsr','drafttype':'zzs','billno':'DG1','jtnumber':'',"
            + "'startdate':'2024-03-01','enddate':'2024-03-31','draftpurpose':'nssb','billstatus':'A'},"
            + "{'id':2,'org':{'entity':'bos_org','id':100,'name':'A'},'templatetype':'draft_zzsybnsr','billno':'DG2','jtnumber':'JT-01',"
            + "'startdate':'2024-04-01','enddate':'2024-04-30','draftpurpose':'nssb','billstatus':'A'},"
            + "{'id':3,'org':{'entity':'bos_org','id':200,'name':'B'},'templatetype':'draft_zzsybnsr','billno':'DG3','jtnumber':'',"
            + "'startdate':'2024-03-01','enddate':'2024-03-31','draftpurpose':'nssb','billstatus':'A'}],"
            + "'tcvat_nsrxx':[{'id':30,'org':{'entity':'bos_org','id':200,'name':'B'},'type':'zzsybnsr','billstatus':'B',"
            + "'skssqq':'2024-03-01','skssqz':'2024-03-31'}],"
            + "'tcvat_draft_income':[{'org':100,'amount':1},{'org':200,'amount':2}],"
            + "'bdtaxr_draft_risk':[{'drafttable':'tctb_draft_main','draftid':1,'itemname':'R'}]},";

    @Before
    public void setUp() {
        MQTestData.reset();
    }

    private static JSONObject scenario(String run) {
        // DATA ends with a comma after the data object, so appending the run fragment and a
        // closing brace completes one valid JSON object.
        return JSON.parseObject(DATA + "'run':" + run + "}");
    }

    @Test
    public void deleteClearsTheDraftAndRefusesAccruedOrSubmittedOnes() throws Exception {
        // All three ids are deleted in one operation, so the refusals for drafts 2 and 3 must not
        // stop draft 1 from being deleted.
        ExampleHost.run(scenario("{'type':'operation','entity':'tctb_draft_main','operation':'delete','ids':[1,2,3]}"));
        assertNull(Store.byId("tctb_draft_main", 1));
        assertNotNull(Store.byId("tctb_draft_main", 2));
        assertNotNull(Store.byId("tctb_draft_main", 3));
        // One of the two income rows is removed along with draft 1. The risk row keyed to
        // tctb_draft_main and draft id 1 is removed as well.
        assertEquals(1, Store.rows("tcvat_draft_income").size());
        assertEquals(0, Store.rows("bdtaxr_draft_risk").size());
        // The draft deletion records an element-update row with tabletype "3".
        assertEquals("3", Store.rows("tctb_ele_update").get(0).getString("tabletype"));
        List<JSONObject> sent = MQTestData.messages("taxc.common.draft.taxableList");
        // Exactly one message is sent, carrying DG1 and DELETE, so the refused drafts send
        // nothing.
        assertEquals(1, sent.size());
        assertEquals("DG1", sent.get(0).getString("billno"));
        assertEquals("DELETE", sent.get(0).getString("event"));
    }

    @Test
    public void submitSetsTheStatusAndSendsItsMessage() throws Exception {
        ExampleHost.run(scenario("{'type':'operation','entity':'tctb_draft_main','operation':'submit','ids':[1]}"));
        // Submit moves billstatus from A to B, and the message carries both the SUBMIT event and
        // the new status.
        assertEquals("B", Store.byId("tctb_draft_main", 1).getString("billstatus"));
        List<JSONObject> sent = MQTestData.messages("taxc.common.draft.taxableList");
        assertEquals("SUBMIT", sent.get(0).getString("event"));
        assertEquals("B", sent.get(0).getString("billstatus"));
    }
}
