/*
 * Sends five declarations of different template types and purposes in one MultiDeclareMQSender
 * call and checks which queue each lands on, along with the local message log. declare saves each
 * row with a template type reference whose id is the row id plus 1000. All rows share the same
 * org, taxation system, area group and period. Every sent message is expected to have one
 * T_BDTAXR_LOCALMESSAGE row whose FID equals the message's messageId.
 */
package kd.taxc.bdtaxr.common.mq;

import static kd.taxc.bdtaxr.common.mq.MQTestData.messages;
import static kd.taxc.bdtaxr.common.mq.MQTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostDb;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MultiDeclareMQSenderTest {

    /**
     * entity picks the tsc or tsd main table. The tsc rows below pass an empty draftpurpose.
     */
    private static DynamicObject declare(String entity, long id, String templateType, String draftpurpose) {
        save(entity, "{id:" + id + ",templatetype:{entity:'tpo_templatetype',id:" + (id + 1000) + ",number:'" + templateType
                + "'},draftpurpose:'" + draftpurpose + "',billno:'B" + id + "',org:{entity:'bos_org',id:100},"
                + "taxsystem:{entity:'bd_taxationsys',id:9001},taxareagroup:{entity:'bastax_taxareagroup',id:9101},"
                + "taxtype:{entity:'bd_taxcategory',id:1},accountsettype:'month',skssqq:'2024-03-01',skssqz:'2024-03-31',"
                + "declarestatus:'declaring',paystatus:'unpay',billstatus:'B',datatype:'1'}");
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void messagesRoutedByTemplateTypeAndPurposeEachLoggedWithItsId() {
        MQTestData.reset();
        save("bd_taxcategory", "{id:3,number:'003'}");
        DynamicObject[] declares = {
                declare("tpo_declare_main_tsc", 601L, "kjqysds", ""),
                declare("tpo_declare_main_tsc", 602L, "zzsybnsr", ""),
                declare("tpo_declare_main_tsd", 603L, "draft_zzsybnsr_sjjt", "sjjt"),
                declare("tpo_declare_main_tsd", 604L, "Overseas_VAT", "nssb"),
                declare("tpo_declare_main_tsd", 605L, "draft_zzsybnsr", "nssb")};
        // The override applies to declaration 601 only: its declarestatus is sent as declared,
        // while the others keep the stored value, declaring.
        Map<Long, Map<String, Object>> params = Collections.singletonMap(601L, Collections.singletonMap("declarestatus", "declared"));

        MultiDeclareMQSender.sendMQ(declares, "submit", params);

        List<JSONObject> taxable = messages("taxc.common.declare.taxableList");
        // There are three taxable-list messages: the first for 601, and the third for the
        // Overseas_VAT row, whose tax is Overseas.
        assertEquals(3, taxable.size());
        assertEquals("601", taxable.get(0).getString("sbbid"));
        assertEquals("declared", taxable.get(0).getString("declarestatus"));
        assertEquals("SUBMIT", taxable.get(0).getString("event"));
        assertEquals(9001L, taxable.get(0).getLongValue("taxationsys"));
        assertEquals("declaring", taxable.get(1).getString("declarestatus"));
        assertEquals("Overseas", taxable.get(2).getString("tax"));

        List<JSONObject> statistics = messages("taxc.common.declare.statistics");
        // Only one statistics message is sent, for the kjqysds row, with tableType 1.
        assertEquals(1, statistics.size());
        JSONObject data = statistics.get(0).getJSONArray("data").getJSONObject(0);
        assertEquals("1", data.getString("tableType"));
        assertEquals("kjqysds", data.getString("declareType"));

        List<JSONObject> accrual = messages("taxc.common.accrual.accrualList");
        // Only the sjjt row 603 reaches the accrual queue, carrying its template type number
        // rather than its id.
        assertEquals(1, accrual.size());
        assertEquals(9101L, accrual.get(0).getLongValue("taxareagroup"));
        assertEquals("month", accrual.get(0).getString("accountsettype"));
        assertEquals("draft_zzsybnsr_sjjt", accrual.get(0).getString("templatetype"));

        List<JSONObject> draft = messages("taxc.common.draft.taxableList");
        // Only the nssb draft row 605 reaches the draft queue, with drafttype zzs.
        assertEquals(1, draft.size());
        assertEquals("zzs", draft.get(0).getString("drafttype"));
        assertEquals("nssb", draft.get(0).getString("draftPurpose"));

        List<Map<String, Object>> logged = HostDb.rows("taxc", "SELECT FID, FTYPE, FCREATETIME, FEXPIRETIME FROM T_BDTAXR_LOCALMESSAGE");
        // There are six log rows for six messages: three taxable-list, one statistics, one accrual
        // and one draft.
        assertEquals(6, logged.size());
        Set<Long> ids = new HashSet<>();
        for (Map<String, Object> row : logged) {
            ids.add(((Number) row.get("FID")).longValue());
            assertEquals("MQMessage", row.get("FTYPE"));
            long day = ((java.util.Date) row.get("FEXPIRETIME")).getTime() - ((java.util.Date) row.get("FCREATETIME")).getTime();
            // Each entry expires exactly one day after creation: 24 × 3600 × 1000 = 86,400,000 ms.
            assertEquals(24L * 3600 * 1000, day);
        }
        for (List<JSONObject> queue : java.util.Arrays.asList(taxable, statistics, accrual, draft)) {
            for (JSONObject m : queue) {
                // Removing each messageId shows every message has its own log row. A repeated id
                // would fail its second removal, and the empty check after the loop leaves no log
                // row unmatched.
                assertTrue(m.toString(), ids.remove(m.getLong("messageId")));
            }
        }
        assertTrue(ids.isEmpty());
    }
}
