/*
 * Tests TaxBaseDataUtils reads of tax main data: category rows, tax limits, which orgs have a tax
 * enabled, relief policy type and the deadline from a tax verification record. setUp saves two
 * orgs with tax main rows; some tests then change those rows or add change-record and verification
 * rows to move the result.
 */
package kd.taxc.bdtaxr.common.util;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxBaseDataUtilsTest {

    private final Date jan1 = DateUtils.stringToDate("2026-01-01");
    private final Date mar31 = DateUtils.stringToDate("2026-03-31");

    /**
     * Every tax main row gets the same registration values; only the org id, register type number
     * and category rows differ. The tests change these values afterwards to shift the relief
     * policy result.
     */
    private static void taxMain(long org, String registerType, Object... categories) {
        save("bos_org", "id", org, "name", "ORG" + org);
        save("tctb_tax_main", "orgid", ref("bos_org", org), "status", "C", "enable", "1", "taxationsys", 1L,
                "registertype", row("bd_registertype", "id", 1L, "number", registerType), "registertime", DateUtils.stringToDate("2026-01-10"),
                "registernumber", 20, "registerassets", new BigDecimal("1000000"), "restrictbanindustry", false,
                "categoryentryentity", entry(Arrays.stream(categories).map(c -> (kd.bos.dataentity.entity.DynamicObject) c)
                        .toArray(kd.bos.dataentity.entity.DynamicObject[]::new)));
    }

    private static Object category(String taxtype, String enable, String deadline) {
        return row("categoryentryentity", "taxtype", taxtype, "enable", enable, "deadline", deadline);
    }

    @Before
    public void setUp() {
        Store.clear();
        // Org 100 has zzs enabled with deadline "15" and qysds disabled. Org 200 has only zzs,
        // with deadline "10".
        taxMain(100L, "110", category("zzs", "1", "15"), category("qysds", "0", null));
        taxMain(200L, "410", category("zzs", "1", "10"));
    }

    @Test
    public void categoryLimitAndEnabledOrgsFromTheTaxMain() {
        // Org 200 has no qysds category row, so the lookup gives null. For 100, a disabled qysds
        // row gives a null tax limit.
        assertEquals("15", TaxBaseDataUtils.queryCategoryByTaxtype(100L, "zzs").getString("deadline"));
        assertNull(TaxBaseDataUtils.queryCategoryByTaxtype(200L, "qysds"));
        assertEquals("15", TaxBaseDataUtils.getTaxLimit("zzs", 100L));
        assertNull(TaxBaseDataUtils.getTaxLimit("qysds", 100L));
        // For tccit, only 200 is expected from ids 100, 200 and 500, and 500 has no tax main row.
        assertEquals(Collections.singletonList(200L), TaxBaseDataUtils.getTaxEnableFromTaxMain(Arrays.asList(100L, 200L, 500L), "tccit"));

        // For tcvvt the answer comes from tcvvt_category_info: once 100 has an enabled row with
        // cwbb true, it is the only org expected.
        save("tcvvt_category_info", "org", ref("bos_org", 100L), "cwbb", true, "enable", "1");
        assertEquals(Collections.singletonList(100L), TaxBaseDataUtils.getTaxEnableFromTaxMain(Arrays.asList(100L, 200L), "tcvvt"));
    }

    @Test
    public void reliefPolicyType() {
        // With the same registration values, register type 110 gives "xxwlqy" and 410 gives
        // "gtgsh".
        assertEquals("xxwlqy", TaxBaseDataUtils.getReliefPolicyType(100L, jan1, mar31, true));
        assertEquals("gtgsh", TaxBaseDataUtils.getReliefPolicyType(200L, jan1, mar31, true));
        // The first tax main row is org 100's, the first one saved. With registernumber 301 the
        // result is empty when the last flag is true, and still "xxwlqy" when it is false.
        Store.rows("tctb_tax_main").get(0).set("registernumber", 301);
        assertEquals("", TaxBaseDataUtils.getReliefPolicyType(100L, jan1, mar31, true));
        assertEquals("xxwlqy", TaxBaseDataUtils.getReliefPolicyType(100L, jan1, mar31, false));
        // A change record effective from jan1 with taxpayertype xgmnsr is expected to take
        // precedence over the registration-based result.
        save("tctb_org_change_record", "org", ref("bos_org", 100L), "taxpayertype", "xgmnsr", "effectdate", jan1);
        assertEquals("xgmnsr", TaxBaseDataUtils.getReliefPolicyType(100L, jan1, mar31, true));
    }

    @Test
    public void deadlineFromTheLatestTaxVerification() {
        // The verification entry's modified field is deadline with code "ajsb", effective from
        // 2026-01-01.
        save("tctb_tax_ver", "org", ref("bos_org", 100L), "taxtype", "zzs", "effectivedate", jan1,
                "entryentity", entry(row("entryentity", "modifycontexttitleysjbs", "deadline", "modifycontexaftercode", "ajsb")));
        // On 2026-03-31 the verification applies and reads "season". On 2025-12-31, before its
        // effective date, the result is null.
        assertEquals("season", TaxBaseDataUtils.getDeadLine(100L, "zzs", mar31));
        assertNull(TaxBaseDataUtils.getDeadLine(100L, "zzs", DateUtils.stringToDate("2025-12-31")));
    }
}
