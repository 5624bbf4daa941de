/*
 * Exercises YbnsrServiceHelper against the in-memory Store. setUp seeds an organisation, its tax
 * organisation and a tax-main row, all tied to org id 100. One test creates, queries and deletes a
 * declaration, and the other reads organisation info built from those rows. The first test needs
 * its steps in this order: create, then save the dependent rows under the returned id, then query,
 * then delete.
 */
package kd.taxc.bdtaxr.common.helper;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class YbnsrServiceHelperTest {

    @Before
    public void setUp() {
        // Clearing the store keeps each test free of rows saved by another. The current user id 7
        // set next is the value later expected as the declaration's creator.
        Store.clear();
        RequestContext.get().setCurrUserId(7L);
        save("bos_org", "id", 100L, "number", "SZ01", "name", "深圳分公司");
        save("bastax_taxorg", "id", 100L, "org", ref("bos_org", 100L), "unifiedsocialcode", "91440300MA5F000001",
                "taxpayer", "深圳测试有限公司");
        save("tctb_tax_main", "orgid", ref("bos_org", 100L), "taxorg", ref("bastax_taxorg", 100L), "taxationsys", 1L,
                "status", "C", "enable", "1", "taxoffice", row("trctd_taxoffice", "id", 13L), "legalpeople", "张三",
                "codeandname", row("tctb_codeandname", "id", 5L, "name", "软件和信息技术服务业"),
                "registertype", row("bd_registertype", "id", 6L, "name", "有限责任公司"));
    }

    @Test
    public void declarationCreatedQueriedAndDeletedThroughTpo() {
        // The org is passed as the text "100" with a March 2024 period. The returned map is keyed
        // as entity#row#field, so row 1 of tcvat_nsrxx holds the new declaration's fields.
        Map<String, String> data = YbnsrServiceHelper.createYbnsrNoBillNo(null, "zzsybnsr", "100", "2024-03-01",
                "2024-03-31", true, null, 5L);
        assertEquals("91440300MA5F000001", data.get("tcvat_nsrxx#1#nsrsbh"));
        assertEquals("A", data.get("tcvat_nsrxx#1#billstatus"));
        assertEquals("7", data.get("tcvat_nsrxx#1#creator"));
        String sbbid = data.get("tcvat_nsrxx#1#id");
        // Both dependent rows point at the declaration through sbbid. After deletion the test
        // expects the tcvat_nsrxx_zb rows, whose entity is listed in the template type below, to
        // be gone, and the prepay bill, which is not listed, to remain.
        save("tcvat_nsrxx_zb", "sbbid", sbbid, "ewblxh", "1");
        save("tcvat_prepay_declare_bill", "sbbid", sbbid);
        save("tpo_template_type", "number", "zzsybnsr", "entryentity",
                entry(row("entryentity", "entityid", "tcvat_nsrxx"), row("entryentity", "entityid", "tcvat_nsrxx_zb")));

        DynamicObject declare = YbnsrServiceHelper.queryYbnsrWithId(sbbid);
        assertEquals("zzsybnsr", declare.getString("type"));
        assertEquals(100L, declare.getLong("org"));
        assertEquals(sbbid, YbnsrServiceHelper.queryYbnsrWithEx("100", "zzsybnsr", "2024-03-01", "2024-03-31", null).getString("id"));
        // An April period finds nothing, so the lookup matches on the period as well as on org and
        // type.
        assertNull(YbnsrServiceHelper.queryYbnsrWithEx("100", "zzsybnsr", "2024-04-01", "2024-04-30", null));

        assertTrue(YbnsrServiceHelper.deleteYbnsrTableById(sbbid));
        assertNull(YbnsrServiceHelper.queryYbnsrWithId(sbbid));
        assertTrue(Store.find("tcvat_nsrxx_zb", new QFilter("sbbid", "=", sbbid)).isEmpty());
        assertEquals(1, Store.find("tcvat_prepay_declare_bill", new QFilter("sbbid", "=", sbbid)).size());
    }

    @Test
    public void orgInfoFromTaxMainAndTaxOrg() {
        Map<String, String> expected = new HashMap<>();
        expected.put("m#nsrsbh", "91440300MA5F000001");
        expected.put("m#nsrmc", "深圳测试有限公司");
        expected.put("m#taxauthority", "13");
        expected.put("m#sshymc", "软件和信息技术服务业");
        expected.put("m#orgnumber", "SZ01");
        expected.put("m#fddbrxm", "张三");
        expected.put("m#registertype", "有限责任公司");
        // Every key carries the prefix given as the last argument. taxauthority is the tax office
        // id 13 as text, while sshymc and registertype are the names of the referenced rows.
        assertEquals(expected, YbnsrServiceHelper.getOrgInfoById(100L, "m"));
        // With taxation system 2 instead of the seeded 1, the result is an empty map, not null.
        assertTrue(YbnsrServiceHelper.getOrgInfoById(100L, 2L, "m").isEmpty());
    }
}
