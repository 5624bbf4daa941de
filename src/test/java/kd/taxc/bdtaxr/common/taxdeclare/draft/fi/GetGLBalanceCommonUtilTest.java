/*
 * Checks how GetGLBalanceCommonUtil rewrites ledger balance filters. It builds an account tree for
 * a creating org and widens a filter on a parent account number to cover its sub-accounts. A date
 * range is then answered by balance rows whose periods cover it. setUp saves the account chain
 * 2221 > 222101 > 22210101, a separate account 1001, book types 01 and 02, and six balance rows A
 * to F.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BdAccountVO;

public class GetGLBalanceCommonUtilTest {

    /**
     * Each account's longnumber equals its number and its masterid equals its id; it is created by
     * org 100, and parent 0 marks a root.
     */
    private static void account(long id, String number, long parent) {
        save("bd_accountview", "id", id, "number", number, "longnumber", number, "parent", parent, "masterid", id,
                "createorg", row("bos_org", "id", 100L));
    }

    private static DynamicObject period(String begin, String end) {
        // The period id is the hash of the begin date text, so each distinct period gets its own
        // id.
        return row("bd_period", "id", (long) begin.hashCode(), "begindate", DateUtils.stringToDate(begin), "enddate", DateUtils.stringToDate(end));
    }

    private static void balance(String name, long account, long booktype, DynamicObject period, DynamicObject endperiod) {
        // Every balance row has endlocal 10, so that condition matches all of them.
        save("gl_balance", "name", name, "account", ref("bd_accountview", account), "booktype", ref("bd_accountbookstype", booktype),
                "period", period, "endperiod", endperiod, "endlocal", 10);
    }

    @Before
    public void setUp() {
        Store.clear();
        account(1001L, "2221", 0L);
        account(1002L, "222101", 1001L);
        account(1003L, "22210101", 1002L);
        account(1004L, "1001", 0L);
        save("bd_accountbookstype", "id", 1L, "number", "01");
        save("bd_accountbookstype", "id", 2L, "number", "02");
        DynamicObject jan = period("2026-01-01", "2026-01-31");
        DynamicObject feb = period("2026-02-01", "2026-02-28");
        DynamicObject apr = period("2026-04-01", "2026-04-30");
        // A: leaf account, book 01, from January with no end period. B: middle account, February
        // to April. C: root account, January to February. D: unrelated account. E: leaf account in
        // book 02. F: root account from April.
        balance("A", 1003L, 1L, jan, null);
        balance("B", 1002L, 1L, feb, apr);
        balance("C", 1001L, 1L, jan, feb);
        balance("D", 1004L, 1L, jan, null);
        balance("E", 1003L, 2L, jan, null);
        balance("F", 1001L, 1L, apr, null);
    }

    private static List<String> names(List<DynamicObject> rows) {
        // Names are sorted, so the query's row order does not matter.
        return rows.stream().map(r -> r.getString("name")).sorted().collect(Collectors.toList());
    }

    @Test
    public void ledgerBalanceFilterTakesSubAccountsAndBookTypeThenTheEndOfPeriodRows() {
        // The tree is keyed by account number, and 2221's child nodes include both the child and
        // the grandchild.
        Map<String, BdAccountVO> accounts = GetGLBalanceCommonUtil.create(100L);
        assertEquals(Arrays.asList("222101", "22210101"),
                accounts.get("2221").getChildNodes().stream().map(BdAccountVO::getNumber).sorted().collect(Collectors.toList()));

        QFilter filter = new QFilter("account.number", "=", "2221").and(new QFilter("booktype.number", "=", "01"));
        // The widened filter keeps A, B, C and F. D is on another account and E is in book 02.
        QFilter parsed = GetGLBalanceCommonUtil.parseQFilter(100L, "gl_balance", filter, accounts);
        assertEquals(Arrays.asList("A", "B", "C", "F"), names(QueryServiceHelper.query("gl_balance", "name", parsed.toArray())));
        // An account condition that is not first in the chain is still widened, with the same
        // result.
        QFilter accountNotFirst = new QFilter("endlocal", "=", 10).and(new QFilter("account.number", "=", "2221"))
                .and(new QFilter("booktype.number", "=", "01"));
        assertEquals(Arrays.asList("A", "B", "C", "F"), names(QueryServiceHelper.query("gl_balance", "name",
                GetGLBalanceCommonUtil.parseQFilter(100L, "gl_balance", accountNotFirst, accounts).toArray())));

        // For March 2026: A from January with no end and B from February to April cover it, while
        // C ends in February and F starts in April.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(parsed,
                new QFilter("period.begindate", ">=", DateUtils.stringToDate("2026-03-01")),
                new QFilter("period.begindate", "<=", DateUtils.stringToDate("2026-03-31"))));
        assertEquals(Arrays.asList("A", "B"), names(GetGLBalanceCommonUtil.queryAccountingList("gl_balance", "name,endlocal",
                "endlocal", "2026-03-01", "2026-03-31", filters)));
    }

    @Test
    public void accountFilterGoesThroughTheAccountsMasterIds() {
        QFilter filter = new QFilter("account.number", "=", "22210101").and(new QFilter("booktype.number", "=", "02"));
        // The account number is expected to resolve through the accounts' master ids; 22210101 in
        // book 02 matches only E.
        QFilter rebuilt = GetGLBalanceCommonUtil.reBuildAccountFilter(filter);
        assertEquals(Arrays.asList("E"), names(QueryServiceHelper.query("gl_balance", "name", rebuilt.toArray())));
        // An unknown number yields a filter that matches nothing, not a dropped condition.
        QFilter noAccount = new QFilter("account.number", "=", "9999").and(new QFilter("booktype.number", "=", "02"));
        assertEquals(Arrays.asList(), names(QueryServiceHelper.query("gl_balance", "name",
                GetGLBalanceCommonUtil.reBuildAccountFilter(noAccount).toArray())));
        // The test expects true for gl_balance with beginlocal and false for gl_balance with
        // openingamount.
        assertEquals(true, GetGLBalanceCommonUtil.conditionCheck("gl_balance", "beginlocal"));
        assertEquals(false, GetGLBalanceCommonUtil.tdmBalanceNew("gl_balance", "openingamount"));
    }
}
