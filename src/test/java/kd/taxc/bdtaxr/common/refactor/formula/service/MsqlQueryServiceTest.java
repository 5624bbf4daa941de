/*
 * Runs msql select statements, single-table and joined, against the in-memory store. query returns
 * the result rows, while queryWithLog returns a map of success flag, datas and logs. Fixture data
 * is built by saveTaxAccounts, which other test classes call too. Each test compares sums with
 * compareTo so the decimal scale of the result does not matter.
 */
package kd.taxc.bdtaxr.common.refactor.formula.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class MsqlQueryServiceTest {

    /** Stamp-duty accounts of two orgs and the tax sources of org 100000. */
    public static void saveTaxAccounts() {
        // Clears the store first, so callers get exactly these rows: S1, S2 and S4 for org 100000
        // and S3 for org 200000, with source rows only for S1 and S2.
        Store.clear();
        Rows.save("bos_org", "id", 100000L, "number", "00");
        Rows.save("bos_org", "id", 200000L, "number", "01");
        account("S1", 100000L, "100.00", "0.5", "2021-03-01");
        account("S2", 100000L, "200.00", "1", "2021-05-01");
        account("S3", 200000L, "999.00", "1", "2021-05-01");
        account("S4", 100000L, "400.00", "1", "2020-12-01");
        Rows.save("tcret_ysh_tax_source_de", "serialno", "S1", "taxsourceno", "T1");
        Rows.save("tcret_ysh_tax_source_de", "serialno", "S2", "taxsourceno", "T2");
    }

    private static void account(String serialno, long org, String amount, String rate, String skssqq) {
        Rows.save("tcret_yhs_tax_account", "serialno", serialno, "org", Rows.ref("bos_org", org),
                "calctaxamount", new BigDecimal(amount), "verifyrate", new BigDecimal(rate),
                "skssqq", DateUtils.stringToDate(skssqq));
    }

    @Before
    public void setUp() {
        saveTaxAccounts();
    }

    @Test
    public void singleTableQueryFiltersOnTheStore() {
        // S4 falls before 2021 and S3 belongs to org 200000, leaving S1 + S2 = 100 + 200 = 300.
        List<Object> rows = new MsqlQueryService().query("select sum(calctaxamount) from tcret_yhs_tax_account "
                + "where org = '100000' and skssqq >= '2021-01-01 00:00:00'");
        assertEquals(0, new BigDecimal("300").compareTo(new BigDecimal(rows.get(0).toString())));
    }

    @Test
    public void joinWithWhereGivesRowsWithLog() {
        // Only S1 and S2 have source rows: 100 * 0.5 + 200 * 1 = 250.
        Map<String, Object> result = new MsqlQueryService().queryWithLog("select sum(a.calctaxamount * a.verifyrate) "
                + "from tcret_yhs_tax_account a inner join tcret_ysh_tax_source_de b on a.serialno = b.serialno "
                + "where a.org = '100000' and a.skssqq >= '2021-01-01 00:00:00'");
        assertEquals(Boolean.TRUE, result.get("success"));
        List<?> datas = (List<?>) result.get("datas");
        assertEquals(0, new BigDecimal("250").compareTo(new BigDecimal(datas.get(0).toString())));
        assertTrue(result.get("logs").toString().contains("tcret_ysh_tax_source_de"));
    }

    @Test
    public void joinWithAnOrOnOneTableKeepsTheRowsOfEachBranch() {
        // Each OR branch keeps its row: 100 + 200 = 300.
        List<Object> rows = new MsqlQueryService().query("select sum(a.calctaxamount) from tcret_yhs_tax_account a "
                + "inner join tcret_ysh_tax_source_de b on a.serialno = b.serialno where a.serialno = 'S1' or a.serialno = 'S2'");
        assertEquals(0, new BigDecimal("300").compareTo(new BigDecimal(rows.get(0).toString())));
    }

    @Test
    public void wrongSqlIsRefused() {
        try {
            // Anything other than select is refused with a KDBizException whose message names the
            // keyword.
            new MsqlQueryService().query("delete from tcret_yhs_tax_account where org = '100000'");
            fail("a delete must be refused");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("delete"));
        }
        // queryWithLog reports an incomplete select through success false instead of throwing.
        Map<String, Object> result = new MsqlQueryService().queryWithLog("select sum(calctaxamount) from");
        assertEquals(Boolean.FALSE, result.get("success"));
    }
}
