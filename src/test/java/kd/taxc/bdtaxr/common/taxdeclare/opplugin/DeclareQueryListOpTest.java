/*
 * Runs delete operations on declarations through ExampleHost, then inspects the Store and the
 * captured MQ messages. ExampleHost loads the seed data, registers operation plugins for each
 * entity and executes the run step. The first test reads its scenario from a JSON file. The second
 * builds an old-model scenario inline, naming DeclareQueryListOldOp for tcct_xfs_main.
 */
package kd.taxc.bdtaxr.common.taxdeclare.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.mq.MQTestData;

/** Declarations deleted from the start, as list operations with DeclareQueryListOp and DeclareQueryListOldOp. */
public class DeclareQueryListOpTest {

    @Before
    public void setUp() {
        // MQTestData holds messages across tests, so without this reset an earlier test's message
        // could sit at index 0 of the topic lists checked below.
        MQTestData.reset();
    }

    @Test
    public void deleteRefusesCorrectionsAndClearsWhatHangsOnTheDeclaration() throws Exception {
        ExampleHost.run(JSON.parseObject(new String(Files.readAllBytes(Paths.get("example/declare-delete.json")), StandardCharsets.UTF_8)));
        // Declaration 10 is deleted, while 11 is kept; by the test name it is a correction, and
        // the delete refuses corrections.
        assertNull(Store.byId("tcvat_nsrxx", 10));
        assertNotNull(Store.byId("tcvat_nsrxx", 11));
        assertEquals(0, Store.rows("tcvat_ybnsr_zb").size());
        // Records tied to the deleted declaration are unlinked rather than removed: the prepay
        // bill's sssbbid and the draft's isdeclare go back to "0", and the draft's sbbno is
        // cleared.
        assertEquals("0", Store.byId("tcvat_prepay_declare_bill", 20).getString("sssbbid"));
        assertEquals("0", Store.byId("tctb_draft_main", 30).getString("isdeclare"));
        assertNull(Store.byId("tctb_draft_main", 30).get("sbbno"));
        assertEquals(0, Store.rows("bdtaxr_declare_risk").size());
        assertEquals(0, Store.rows("tam_declare_entry").size());
        assertEquals(0, Store.rows("wf_processinstance").size());
        // The delete is reported twice: as a tpo_declare_event row, and as an eleUpdate MQ message
        // whose event is compared in lower case.
        assertEquals("delete", Store.rows("tpo_declare_event").get(0).getString("operation"));
        assertEquals("delete", MQTestData.messages("taxc.common.declare.eleUpdate").get(0).getString("event").toLowerCase());
    }

    @Test
    public void oldModelDeleteRemovesTheStepStatusReportTablesAndRefreshesElements() throws Exception {
        // Template type xfs names tcct_xfs_main as its main table, with the main and detail tables
        // as entries. Deleting row 5 removes the details whose sbbid is "5" and the status row for
        // org 100 in March 2024. The detail with sbbid "6" is kept, and an element-update row with
        // tabletype "1" is recorded.
        ExampleHost.run(JSON.parseObject("{'operations':{'tcct_xfs_main':['" + DeclareQueryListOldOp.class.getName() + "']},"
                + "'data':{'tpo_template_type':[{'id':'xfs','maintable':'tcct_xfs_main','entryentity':[{'entityid':'tcct_xfs_main'},{'entityid':'tcct_xfs_detail'}]}],"
                + "'tcct_xfs_main':[{'id':5,'type':'xfs','org':{'entity':'bos_org','id':100},'skssqq':'2024-03-01','skssqz':'2024-03-31'}],"
                + "'tcct_xfs_detail':[{'sbbid':'5'},{'sbbid':'6'}],"
                + "'tcct_declare_status':[{'org':100,'skssqq':'2024-03-01','skssqz':'2024-03-31','status':'3'}]},"
                + "'run':{'type':'operation','entity':'tcct_xfs_main','operation':'delete','ids':[5]}}"));
        assertEquals(0, Store.rows("tcct_xfs_main").size());
        assertEquals(1, Store.rows("tcct_xfs_detail").size());
        assertEquals(0, Store.rows("tcct_declare_status").size());
        assertEquals("1", Store.rows("tctb_ele_update").get(0).getString("tabletype"));
    }
}
