/*
 * Tests how RuleUtils gathers income rules for an org: rules the org owns, plus enabled rules of
 * other orgs linked to it through a share plan. The results are filtered by taxpayer type, rule
 * purpose, an exclusion list and the org's enable flag. It also tests how income rules are ordered
 * by rate and taxation. setUp builds five rules across orgs 100 and 200 and one share plan that
 * links org 100 to rules 3 and 4.
 */
package kd.taxc.bdtaxr.common.util;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;

public class RuleUtilsTest {

    private static final String INCOME_GROUP = "1870263476069751808";

    /**
     * Every rule is stored with purposes "nssb,yjsb" and the same group id, so the purpose
     * argument decides whether any rule matches.
     */
    private static void rule(long id, long org, String ruletype, String taxpayertype, boolean enable) {
        save("tcvat_rule_income", "id", id, "number", "R" + id, "org", ref("bos_org", org), "ruletype", ruletype,
                "taxpayertype", taxpayertype, "enable", enable, "rulepurpose", "nssb,yjsb", "group", row("tcvat_rule_group", "id", INCOME_GROUP));
    }

    @Before
    public void setUp() {
        Store.clear();
        save("bos_org", "id", 100L, "name", "深圳分公司", "enable", "1");
        save("bos_org", "id", 200L, "name", "总公司", "enable", "1");
        rule(1L, 100L, "private", "ybnsr", true);
        rule(2L, 100L, "private", "ybnsr", false);
        rule(3L, 200L, "public", "ybnsr", true);
        rule(4L, 200L, "public", "xgmnsr", true);
        rule(5L, 200L, "private", "ybnsr", true);
        // The plan gives org 100 the public rules 3 (ybnsr) and 4 (xgmnsr). Private rule 5 of org
        // 200 is not linked.
        save("tcvat_sbx_shareplan", "orgentity", entry(row("orgentity", "org", ref("bos_org", 100L))),
                "ruleentity", entry(row("ruleentity", "rule", ref("tcvat_rule_income", 3L)), row("ruleentity", "rule", ref("tcvat_rule_income", 4L))));
    }

    private static List<String> numbers(List<DynamicObject> rules) {
        return rules.stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    public void sharedAndPrivateRulesOfAnOrg() {
        // Org 100 is expected to get its enabled private R1 and the shared R3 and R4. Disabled R2
        // is left out, and so is R5, which is not shared. The same list is expected under both the
        // INCOME and ALL keys.
        Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(100L, RuleTypeEnum.INCOME, null, "nssb");
        assertEquals(Arrays.asList("R1", "R3", "R4"), numbers(rules.get(RuleTypeEnum.INCOME)));
        assertEquals(Arrays.asList("R1", "R3", "R4"), numbers(rules.get(RuleTypeEnum.ALL)));

        // Passing ybnsr drops R4, the only xgmnsr rule.
        rules = RuleUtils.getSharingAndOrgRules(100L, RuleTypeEnum.INCOME, "ybnsr", "nssb");
        assertEquals(Arrays.asList("R1", "R3"), numbers(rules.get(RuleTypeEnum.INCOME)));
        // The id list holding 3 is expected to remove R3 and keep R1 and R4.
        rules = RuleUtils.getSharingAndOrgRules(100L, Arrays.asList(3L), RuleTypeEnum.INCOME, null, "nssb");
        assertEquals(Arrays.asList("R1", "R4"), numbers(rules.get(RuleTypeEnum.INCOME)));
    }

    @Test
    public void rulesOutsideThePurposeOrOfADisabledOrgAreLeftOut() {
        // No rule carries the purpose qtsb, so the list is empty.
        assertEquals(0, RuleUtils.getSharingAndOrgRules(100L, RuleTypeEnum.INCOME, null, "qtsb").get(RuleTypeEnum.INCOME).size());
        // Org 100 is saved again with enable "0" and rule 1 is saved again. With an empty purpose,
        // only the shared R3 and R4 are expected back.
        save("bos_org", "id", 100L, "name", "深圳分公司", "enable", "0");
        rule(1L, 100L, "private", "ybnsr", true);
        assertEquals(Arrays.asList("R3", "R4"), numbers(RuleUtils.getSharingAndOrgRules(100L, RuleTypeEnum.INCOME, null, "").get(RuleTypeEnum.INCOME)));
    }

    @Test
    public void incomeRulesSortByRateThenTaxation() {
        // B and A share the 13% rate, and B (YBJS) is expected before A (JYZS_3). C, at 9%, is
        // expected last, so rate orders first and taxation breaks ties.
        DynamicObject a = row("r", "number", "A", "taxation", row("t", "number", "JYZS_3"), "taxrate", row("t", "number", "13%"));
        DynamicObject b = row("r", "number", "B", "taxation", row("t", "number", "YBJS"), "taxrate", row("t", "number", "13%"));
        DynamicObject c = row("r", "number", "C", "taxation", row("t", "number", "YBJS"), "taxrate", row("t", "number", "9%"));
        List<DynamicObject> sorted = RuleUtils.sortIncomeRules(Arrays.asList(c, a, b));
        assertEquals(Arrays.asList("B", "A", "C"), sorted.stream().map(r -> r.getString("number")).collect(Collectors.toList()));
    }
}
