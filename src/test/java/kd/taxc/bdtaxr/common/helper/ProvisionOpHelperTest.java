/*
 * Tests ProvisionOpHelper: picking a draft's account org from tctb_org_takedata rows, resolving a
 * template type's display name, requesting provision bills for drafts by id, and splitting an
 * OperationResult's bill numbers into success and failure text. row saves an entity built from
 * alternating key/value arguments, and draft saves an audited (billstatus "C") declaration for one
 * org with amount and period.
 */
package kd.taxc.bdtaxr.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ProvisionOpHelperTest {

    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        // Arguments are read in key/value pairs, so an odd count would index past the end.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return Store.save(entity, o);
    }

    private static DynamicObject draft(long orgId) {
        return row("tcvat_nsrxx", "org", row("bos_org", "id", orgId), "billno", "DG" + orgId, "billstatus", "C",
                "bqybtse", new java.math.BigDecimal("120.50"),
                "skssqq", DateUtils.stringToDate("2024-03-01"), "skssqz", DateUtils.stringToDate("2024-03-31"));
    }

    @Before
    public void setUp() {
        Store.clear();
        // Taxorg 100 takes over org 300 from a start before the period. Taxorg 200 has a row to
        // itself and one to 400 ending after the period. Taxorg 500's only row ended before the
        // period.
        row("tctb_org_takedata", "taxorg", 100L, "org", 300L, "startdate", DateUtils.stringToDate("2024-01-01"));
        row("tctb_org_takedata", "taxorg", 200L, "org", 200L);
        row("tctb_org_takedata", "taxorg", 200L, "org", 400L, "enddate", DateUtils.stringToDate("2024-12-31"));
        row("tctb_org_takedata", "taxorg", 500L, "org", 300L, "enddate", DateUtils.stringToDate("2023-12-31"));
    }

    @Test
    public void accountOrgOfDraftIsTheTakenOverOrgOtherThanItself() {
        assertEquals(Long.valueOf(300L), ProvisionOpHelper.getAccountOrg(draft(100L)));
        // The row mapping taxorg 200 to itself is passed over, so 400 is chosen.
        assertEquals(Long.valueOf(400L), ProvisionOpHelper.getAccountOrg(draft(200L)));
        // No row is valid for the draft's period, so no account org is found.
        assertNull(ProvisionOpHelper.getAccountOrg(draft(500L)));
    }

    @Test
    public void templateTypeNameFromTemplateTypeThenBuiltInNamesThenDefault() {
        // Lookup order: a stored tpo_template_type name first, then a built-in name, then the
        // default text for unknown numbers.
        row("tpo_template_type", "number", "draft_zzsybnsr_sjjt", "name", "增值税实际计提底稿");
        assertEquals("增值税实际计提底稿", ProvisionOpHelper.getTemplateType("draft_zzsybnsr_sjjt"));
        assertEquals("一般纳税人增值税", ProvisionOpHelper.getTemplateType("draft_zzsybnsr"));
        assertEquals("增值税计提一般纳税人底稿", ProvisionOpHelper.getTemplateType("unknown"));
    }

    @Test
    public void provisionBillsRequestedForAuditedDraftsOnly() {
        DynamicObject audited = draft(100L);
        DynamicObject saved = draft(200L);
        // The second draft is re-saved with status "A" so it is no longer audited.
        saved.set("billstatus", "A");
        Store.save("tcvat_nsrxx", saved);
        long auditedId = audited.getLong("id");
        long savedId = saved.getLong("id");

        Map<Boolean, Map<Long, String>> result = ProvisionOpHelper.requestZzsGenerateProvisionBillService(Arrays.asList(auditedId, savedId));
        // Successful ids map to a provision bill number made of "JT-" and the draft's billno. The
        // created bill carries the draft's bqybtse of 120.50.
        assertEquals(Collections.singletonMap(auditedId, "JT-DG100"), result.get(Boolean.TRUE));
        assertEquals(Collections.singleton(savedId), result.get(Boolean.FALSE).keySet());
        assertEquals(new java.math.BigDecimal("120.50"), Store.rows("tcvat_provision_bill").get(0).getBigDecimal("amount"));
    }

    @Test
    public void logMessageSplitsBillNumbersBySuccess() {
        OperationResult result = new OperationResult();
        result.getBillNos().put(1L, "JT-001");
        // The bill number keys mix Long and String. Only the ids in the success list count as
        // success, so "2" lands in the failure text.
        result.getBillNos().put("2", "JT-002");
        result.getBillNos().put(3L, "JT-003");
        result.setSuccessPkIds(Arrays.asList(1L, 3L));
        StringBuilder success = new StringBuilder();
        StringBuilder fail = new StringBuilder();
        ProvisionOpHelper.getLogResultMessage(result, success, fail);
        // Numbers are joined with one space, in insertion order.
        assertEquals("JT-001 JT-003", success.toString());
        assertEquals("JT-002", fail.toString());
    }
}
