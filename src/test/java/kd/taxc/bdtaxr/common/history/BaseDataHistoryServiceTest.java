/*
 * Checks that BaseDataHistoryService saves a snapshot of an organisation's base data for a period
 * and returns it as JSON text by type key. setUp seeds one org, its tax-main row, two summary
 * schemes and one private income rule. The test saves twice and then queries the rule, tax info
 * and summary scheme snapshots.
 */
package kd.taxc.bdtaxr.common.history;

import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class BaseDataHistoryServiceTest {

    private static final Date START = DateUtils.stringToDate("2024-03-01");
    private static final Date END = DateUtils.stringToDate("2024-03-31");

    @Before
    public void setUp() {
        Store.clear();
        save("bos_org", "id", 100L, "name", "深圳分公司", "enable", "1");
        save("tctb_tax_main", "orgid", 100L, "taxationsys", 1L, "registeraddress", "深圳市南山区");
        save("tctb_org_group_latest", "number", "ZZS-HZ", "taxtype", "zzs");
        save("tctb_org_group_latest", "number", "QYSDS-HZ", "taxtype", "qysds");
        save("tcvat_rule_income", "number", "R1", "org", ref("bos_org", 100L), "ruletype", "private", "enable", true,
                "rulepurpose", "nssb", "group", row("tcvat_rule_group", "id", "1870263476069751808"));
    }

    @Test
    public void orgBaseDataSavedThenQueriedByType() {
        assertTrue(BaseDataHistoryService.saveBaseDataHistory(100L, START, END));
        // Saving the same org and period a second time still leaves three history rows, so a
        // repeat save does not add records.
        assertTrue(BaseDataHistoryService.saveBaseDataHistory(100L, START, END));
        assertEquals(3, Store.rows("tctb_history_record").size());

        JSONObject rules = JSON.parseObject(BaseDataHistoryService.queryBaseDataHistory(100L, "tcvat_rule", START, END));
        // The rule snapshot is an object of arrays keyed by rule kind, and income rule R1 sits
        // under INCOME.
        assertEquals("R1", rules.getJSONArray("INCOME").getJSONObject(0).getString("number"));
        assertEquals("深圳市南山区", JSON.parseArray(BaseDataHistoryService.queryBaseDataHistory(100L,
                BaseDataHistoryService.TAXINFO_KEY, START, END)).getJSONObject(0).getString("registeraddress"));
        // Only the first element is checked: ZZS-HZ, the scheme of tax type zzs.
        assertEquals("ZZS-HZ", JSON.parseArray(BaseDataHistoryService.queryBaseDataHistory(100L,
                BaseDataHistoryService.SUMMARYSCHEME_KEY, START, END)).getJSONObject(0).getString("number"));
        // A period that was never saved gives the empty string rather than null or an empty JSON
        // value.
        assertEquals("", BaseDataHistoryService.queryBaseDataHistory(100L, "tcvat_rule", END, DateUtils.stringToDate("2024-04-30")));
    }
}
