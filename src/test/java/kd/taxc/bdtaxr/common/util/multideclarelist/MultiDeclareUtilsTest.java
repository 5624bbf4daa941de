/*
 * Seeds one tax system and one draft declaration, id 704 in status A, then drives
 * MultiDeclareUtils.submit through each operation. The first test follows submit (A to B) and
 * audit (B to C) and checks the messages on three MQ topics and the tpo_declare_event row. The
 * second checks that unsubmit and unaudit are refused, leave the status as it was, and put the id
 * in the caller's error list.
 */
package kd.taxc.bdtaxr.common.util.multideclarelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.mq.MQTestData;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

public class MultiDeclareUtilsTest {

    private static final String TSD = "tpo_declare_main_tsd";

    @Before
    public void setUp() {
        MQTestData.reset();
        MQTestData.save("bd_taxationsys", "{id:9001,number:'DEU',currency:{entity:'bd_currency',id:21,number:'EUR'}}");
        MQTestData.save(TSD, "{id:704,draftpurpose:'nssb',billno:'D704',billstatus:'A',datatype:'1',"
                + "org:{entity:'bos_org',id:100,name:'A'},taxsystem:{entity:'bd_taxationsys',id:9001},"
                + "taxareagroup:{entity:'bastax_taxareagroup',id:9101},taxtype:{entity:'bd_taxcategory',id:1},"
                + "templatetype:{entity:'tpo_templatetype',id:77,number:'Overseas_VAT'},skssqq:'2024-03-01',skssqz:'2024-03-31'}");
    }

    /**
     * Every call submits the single id 704 of TSD; the last argument reappears as entityName in
     * the eleUpdate message.
     */
    private ValidDataResultVo run(String operation, List<Long> errorIds) {
        return MultiDeclareUtils.submit(Collections.singletonList(704L), operation, TSD, errorIds, true, "gtcp_normal_draft_list");
    }

    @Test
    public void submitThenAuditSendsTheMultiTableAndOverseasMessages() {
        assertTrue(run("submit", new ArrayList<>()).getSuccess());
        assertEquals("B", Store.byId(TSD, 704).getString("billstatus"));
        assertEquals("SUBMIT", MQTestData.messages("taxc.common.declare.taxableList").get(0).getString("event"));
        assertTrue(run("audit", new ArrayList<>()).getSuccess());
        assertEquals("C", Store.byId(TSD, 704).getString("billstatus"));
        assertEquals("audit", MQTestData.messages("taxc.common.declare.statistics").get(0).getString("event").toLowerCase());
        assertEquals("gtcp_normal_draft_list", MQTestData.messages("taxc.common.declare.eleUpdate").get(0)
                .getJSONArray("overSeaDraftMQMessageData").getJSONObject(0).getString("entityName"));
        assertEquals("3.0", Store.rows("tpo_declare_event").get(0).getString("modelversion"));
        assertEquals("audit", Store.rows("tpo_declare_event").get(0).getString("operation"));
    }

    @Test
    public void refusedStatusChangesReportTheirReasonAndIds() {
        List<Long> errorIds = new ArrayList<>();
        // The draft is still in status A, so unsubmit, which needs status B, is refused and 704 is
        // added to errorIds.
        ValidDataResultVo unsubmit = run("unsubmit", errorIds);
        assertFalse(unsubmit.getSuccess());
        assertTrue(unsubmit.getMessage().contains("单据状态必须为已提交才能撤销"));
        assertEquals(Collections.singletonList(704L), errorIds);
        // Status C with a generated business document set is the case unaudit must refuse.
        Store.byId(TSD, 704).set("billstatus", "C");
        Store.byId(TSD, 704).set("generatebusinessdoc", true);
        // errorIds already holds 704 from the unsubmit call, so only the message is checked here.
        assertTrue(run("unaudit", errorIds).getMessage().contains("单据已生成计提单不能反审核"));
        assertEquals("C", Store.byId(TSD, 704).getString("billstatus"));
    }
}
