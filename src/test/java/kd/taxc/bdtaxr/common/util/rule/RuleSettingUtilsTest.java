/*
 * Seeds invoices for two orgs, customers, two custom data sources with their field entries, and a
 * sub-rule, then checks RuleSettingUtils. calculate evaluates a saved rule for org 100 over March
 * 2026 and leaves its value under the rule id. batchCalculate groups a rule's fields after joining
 * invoices to customers, and FilterBuilderUtils turns list-filter JSON into a QFilter. Of the five
 * invoices only three (100, -30 and 500) are of org 100 and in March, and each expected value
 * below is worked from those three.
 */
package kd.taxc.bdtaxr.common.util.rule;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class RuleSettingUtilsTest {

    /**
     * Saves one ar_invoice row of the org, with the amount as a BigDecimal and the date parsed
     * from text.
     */
    private static void invoice(long org, String customer, String type, String amount, String date) {
        save("ar_invoice", "org", ref("bos_org", org), "customer", customer, "invoicetype", type,
                "amount", new BigDecimal(amount), "bizdate", DateUtils.stringToDate(date));
    }

    /**
     * A datasource entry row: tableid is the custom data source id, fieldsubname the entity and
     * fieldname the field; rules refer to it by id.
     */
    private static void field(long id, long table, String entity, String field) {
        save("bdtaxr_datasource_entry", "id", id, "tableid", table, "fieldsubname", entity, "fieldname", field);
    }

    /**
     * One rule condition on ar_invoice as JSON. A value starting with # names an extend parameter,
     * and logic 1 and 0 join the condition to the next one by OR and AND, as the sums below show.
     */
    private static String cond(String field, String cp, String value, String left, String right, String logic) {
        return String.format("{\"dataSource\":1,\"dataSourceNumber\":\"ar_invoice\",\"fieldNumber\":\"%s\",\"conditonNumber\":\"%s\","
                + "\"value\":[\"%s\"],\"leftBracket\":\"%s\",\"rightBracket\":\"%s\",\"logic\":\"%s\"}", field, cp, value, left, right, logic);
    }

    @Before
    public void setUp() {
        Store.clear();
        save("bos_org", "id", 100L, "name", "深圳分公司");
        invoice(100L, "华南公司", "special", "100", "2026-03-05");
        invoice(100L, "华南公司", "normal", "-30", "2026-03-06");
        invoice(100L, "北方公司", "normal", "500", "2026-03-07");
        // February, so outside the March range.
        invoice(100L, "华南公司", "special", "70", "2026-02-20");
        // Org 200, so outside org 100's rules.
        invoice(200L, "华南公司", "special", "900", "2026-03-05");
        save("bd_customer", "name", "华南公司", "level", "A", "region", "华南");
        save("bd_customer", "name", "北方公司", "level", "B", "region", "华北");
        // The entries flag org and bizdate; the counts below take only org 100 rows dated in
        // March.
        save("bdtaxr_custom_datasource", "id", 1L, "entityname", "ar_invoice", "entryentity", entry(
                row("entryentity", "fieldname", "org", "orgstate", true), row("entryentity", "fieldname", "bizdate", "datastate", true)));
        save("bdtaxr_custom_datasource", "id", 2L, "entityname", "bd_customer", "entryentity", entry());
        field(11L, 1L, "ar_invoice", "amount");
        field(12L, 1L, "ar_invoice", "customer");
        field(16L, 2L, "bd_customer", "name");
        field(17L, 2L, "bd_customer", "region");
        // Sub-rule 200 gives the name of each level-A customer, which a subquery condition with
        // value 200 matches against.
        save("bdtaxr_rule_set", "id", 200L, "number", "SUB", "distinctfield", ref("bdtaxr_datasource_entry", 16L), "func", "",
                "conditionjson", "[{\"dataSourceNumber\":\"bd_customer\",\"fieldNumber\":\"level\",\"conditonNumber\":\"=\",\"value\":[\"A\"],\"logic\":\"0\"}]");
    }

    private static BussinessParamsVo march(Map<String, Object> extend) {
        BussinessParamsVo params = new BussinessParamsVo();
        params.setOrgId("100");
        params.setStartDate(DateUtils.stringToDate("2026-03-01"));
        params.setEndDate(DateUtils.stringToDate("2026-03-31"));
        params.setExtendParams(extend);
        return params;
    }

    /**
     * Saves rule 300 over amount (entry 11) with the given function and conditions, runs it, and
     * returns the value stored under id 300. An empty conditions string stays empty rather than
     * becoming [].
     */
    private static Object calculate(String func, String conditions, Map<String, Object> extend) {
        DynamicObject rule = save("bdtaxr_rule_set", "id", 300L, "number", "R", "distinctfield", ref("bdtaxr_datasource_entry", 11L),
                "func", func, "conditionjson", conditions.isEmpty() ? "" : "[" + conditions + "]");
        ConcurrentHashMap<Long, Object> result = new ConcurrentHashMap<>();
        RuleSettingUtils.calculate(Collections.singletonList(rule), result, march(extend), false);
        return result.get(300L);
    }

    @Test
    public void ruleValueFromItsDataSourceWithBracketsParametersAndSubquery() {
        String special = cond("invoicetype", "=", "special", "(", "", "1");
        String big = cond("amount", ">", "#minamount", "", ")", "0");
        String south = cond("customer", "subquery", "200", "", "", "0");
        Map<String, Object> extend = new HashMap<>();
        extend.put("minamount", new BigDecimal("200"));
        // With minamount 200, (type special OR amount > 200) keeps 100 and 500, so the sum is 600.
        assertEquals(new BigDecimal("600"), calculate("sum", special + "," + big, extend));
        // Adding AND customer in sub-rule 200 drops the level-B customer's 500, leaving 100.
        assertEquals(new BigDecimal("100"), calculate("sum", special + "," + big + "," + south, extend));
        // Without minamount the amount condition removes nothing: 70 is 100 + (-30), the level-A
        // customer's March invoices.
        assertEquals(new BigDecimal("70"), calculate("sum", big + "," + south, new HashMap<>()));
        assertEquals(Collections.singletonList("华南公司"), RuleSettingUtils.getSubQueryValue("200"));
        assertEquals(3, calculate("count", "", new HashMap<>()));
        // an emptied condition list ("[ ]") takes the rows as no conditions do
        assertEquals(3, calculate("count", " ", new HashMap<>()));
        assertEquals(new BigDecimal("-30"), calculate("min", "", new HashMap<>()));
        // abs gives the absolute value of the sum: 100 - 30 + 500 = 570.
        assertEquals(new BigDecimal("570"), calculate("abs", "", new HashMap<>()));
        // The three amounts all differ, so the set holds three values.
        assertEquals(3, ((java.util.Set<?>) calculate("distinct", "", new HashMap<>())).size());
    }

    @Test
    public void batchValuesGroupedAndJoinedToAnotherDataSource() {
        // A left join from each invoice's customer to the customer name (entry 16), summing amount
        // per customer region (entry 17).
        DynamicObject rule = row("bdtaxr_rule_set", "id", 400L, "number", "BATCH",
                "conditionjson", "[" + cond("customer", "left join", "16", "", "", "0") + "]",
                "fields", entry(row("fields", "distinctfield", ref("bdtaxr_datasource_entry", 11L), "func", "sum"),
                        row("fields", "distinctfield", ref("bdtaxr_datasource_entry", 17L), "func", "")),
                "groupfields", entry(row("groupfields", "fbasedataid", ref("bdtaxr_datasource_entry", 17L))));
        List<Map<String, Object>> lines = RuleSettingUtils.batchCalculate(march(new HashMap<>()), rule);
        Map<Object, Object> byRegion = new HashMap<>();
        // Result keys take the form entity#field.
        lines.forEach(l -> byRegion.put(l.get("bd_customer#region"), l.get("ar_invoice#amount")));
        assertEquals(2, lines.size());
        // The level-A customer's March invoices, 100 + (-30).
        assertEquals(new BigDecimal("70"), byRegion.get("华南"));
        assertEquals(new BigDecimal("500"), byRegion.get("华北"));
    }

    @Test
    public void filterConditionJsonOfAListFilter() {
        String json = "{\"FilterRow\":[{\"LeftBracket\":\"(\",\"FieldName\":\"invoicetype\",\"CompareType\":\"67\",\"Value\":[{\"Value\":\"normal\"}],\"Logic\":\"1\"},"
                + "{\"FieldName\":\"customer\",\"CompareType\":\"60\",\"Value\":[{\"Value\":\"北\"}],\"RightBracket\":\")\",\"Logic\":\"0\"},"
                + "{\"FieldName\":\"org\",\"CompareType\":\"17\",\"Value\":[{\"Value\":100}]}]}";
        QFilter filter = FilterBuilderUtils.buildFilter(json, "ar_invoice");
        // The expected rows are the two normal invoices of org 100, ordered by amount.
        assertEquals(Arrays.asList(new BigDecimal("-30"), new BigDecimal("500")), QueryServiceHelper.query("ar_invoice", "amount",
                filter.toArray(), "amount").stream().map(r -> r.getBigDecimal("amount")).collect(Collectors.toList()));
        // An empty filter text matches all five invoices, with no org or date range applied.
        assertEquals(5, QueryServiceHelper.query("ar_invoice", "amount", FilterBuilderUtils.filterTextToQfilter("ar_invoice", "").toArray()).size());
    }
}
