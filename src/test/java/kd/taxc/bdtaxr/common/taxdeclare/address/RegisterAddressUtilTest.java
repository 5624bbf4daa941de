/*
 * Tests that tax deadlines are looked up from the tax calendar of the province that an
 * organisation's registered address belongs to. The setup builds one chain in an in-memory store:
 * org 100 to a tax main record, to district 30, then up through parent 20 to province 10. It then
 * adds two calendar rows for province 10. Each test runs against that data after the store is
 * cleared.
 */
package kd.taxc.bdtaxr.common.taxdeclare.address;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RegisterAddressUtilTest {

    @Before
    public void setUp() {
        // Clearing first keeps rows saved by an earlier test from mixing into this one.
        Store.clear();
        save("bos_org", "id", 100L, "name", "广州分公司");
        save("bd_admindivision", "id", 10L, "name", "广东省", "basedatafield", row("bd_admindivisionlevel", "id", 1L, "level", 1));
        save("bd_admindivision", "id", 20L, "name", "广州市", "parent", ref("bd_admindivision", 10L),
                "basedatafield", row("bd_admindivisionlevel", "id", 2L, "level", 2));
        save("bd_admindivision", "id", 30L, "name", "天河区", "parent", ref("bd_admindivision", 20L),
                "basedatafield", row("bd_admindivisionlevel", "id", 3L, "level", 3));
        // The registered address points at the district, not the province, so the lookup has to
        // climb the parent links to reach 10.
        save("tctb_tax_main", "id", 1L, "orgid", ref("bos_org", 100L), "registeraddress", ref("bd_admindivision", 30L));
        calendar("1", "4月20日");
        calendar("2", "4月15日");
    }

    /**
     * Each call saves its own calendar record with a single entry for year 2026, province 10 and
     * tax type "1", keyed by the given methods value.
     */
    private static void calendar(String methods, String april) {
        save("tpo_tax_calendar", "year", "2026", "entryentity", entry(row("tpo_tax_calendar_entry",
                "methods", methods, "provinces", ref("bd_admindivision", 10L), "taxtype", "1", "april", april)));
    }

    @Test
    public void deadlineFromTheCalendarOfTheRegisteredProvince() {
        Date aprilDay = DateUtils.stringToDate("2026-04-03");
        // Methods "2" is expected to pick the row saved with "4月15日", giving 2026-04-15.
        Date monthly = RegisterAddressUtil.findOrgApplyTypeTaxTypeWithQueryDateEndDate(100L, "2", "1", aprilDay);
        assertEquals(DateUtils.stringToDate("2026-04-15"), monthly);

        // The assertions fix the order: the methods "2" row comes first, and the April 20 row
        // second.
        List<Map<String, Object>> dates = RegisterAddressUtil.findOrgApplyTypeTaxTypeEndDate(100L, "1", aprilDay);
        assertEquals("2", dates.get(0).get("methods"));
        assertEquals(DateUtils.stringToDate("2026-04-20"), dates.get(1).get("taxdate"));
        assertEquals("1", RegisterAddressUtil.getCalenderTaxType(BaseTaxCategory.ZZS));
        assertEquals("5", RegisterAddressUtil.getCalenderTaxType(BaseTaxCategory.ZYS));
    }

    @Test
    public void noDeadlineWithoutCalendarOrAddress() {
        // No calendar row has a May value, so a May query date yields null.
        assertNull(RegisterAddressUtil.findOrgApplyTypeTaxTypeWithQueryDateEndDate(100L, "2", "1", DateUtils.stringToDate("2026-05-03")));
        // Org 200 was never saved, so no address or calendar can be found.
        assertNull(RegisterAddressUtil.getTaxCalenderDate(200L, "1", new Date()));
        assertEquals("广州市", AddressUtils.getAdmindivision(20L).getString(AddressUtils.NAME));
    }
}
