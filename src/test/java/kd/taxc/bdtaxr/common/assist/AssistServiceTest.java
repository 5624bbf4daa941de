/*
 * Checks AssistService.queryAssistParams against an in-memory Store holding two tax organizations
 * and several assist parameters. Each parameter entry carries a value, a status, validity dates
 * and an optional JSON condition on taxpayer type. Organization 100 is a ybnsr taxpayer and 200 an
 * xgmnsr one, so the conditional entries match only organization 100. The list form returns the
 * values in force for one parameter; the map form gives one value per parameter number and leaves
 * out a number that has none.
 */
package kd.taxc.bdtaxr.common.assist;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssistServiceTest {

    /**
     * Saves an enabled tax main record with a single VAT category whose taxpayer type is what the
     * entry conditions test.
     */
    private static void taxMain(long orgId, String taxpayerType) {
        DynamicObject main = new DynamicObject(new DynamicObjectType("tctb_tax_main"));
        main.set("orgid", orgId);
        main.set("taxationsys", 1L);
        main.set("status", "C");
        main.set("enable", "1");
        DynamicObject category = new DynamicObject(new DynamicObjectType("categoryentryentity"));
        category.set("taxtype", "zzs");
        category.set("taxpayertype", taxpayerType);
        main.getDynamicObjectCollection("categoryentryentity").add(category);
        Store.save("tctb_tax_main", main);
    }

    /**
     * Each entry array holds: value, status, start date, end date (null means open-ended) and the
     * condition JSON.
     */
    private static void assist(String number, Object[]... entries) {
        DynamicObject assist = new DynamicObject(new DynamicObjectType("tpo_tcvat_assist"));
        assist.set("number", number);
        DynamicObjectCollection rows = assist.getDynamicObjectCollection("entryentity");
        for (Object[] e : entries) {
            DynamicObject row = new DynamicObject(new DynamicObjectType("entryentity"));
            row.set("fvalue1", e[0]);
            row.set("fstatus1", e[1]);
            row.set("startdate", DateUtils.stringToDate((String) e[2]));
            row.set("enddate", e[3] == null ? null : DateUtils.stringToDate((String) e[3]));
            row.set("wherejson", e[4]);
            rows.add(row);
        }
        Store.save("tpo_tcvat_assist", assist);
    }

    @Before
    public void setUp() {
        // Clears the Store so every test starts from the same data.
        Store.clear();
        taxMain(100L, "ybnsr");
        taxMain(200L, "xgmnsr");
        // For a March 2024 period, "3" (status "0") and "4" (starting in June) should drop out,
        // and "2" applies only where its condition matches.
        assist("jzjt", new Object[]{"1", "1", "2024-01-01", null, ""},
                new Object[]{"2", "1", "2024-01-01", "2024-12-31", "{\"categoryentryentity.taxpayertype\":\"ybnsr\"}"},
                new Object[]{"3", "0", "2024-01-01", null, ""},
                new Object[]{"4", "1", "2024-06-01", null, ""});
        // "A" ended in 2023; "B" writes its condition as a JSON array rather than a single string.
        assist("dkfs", new Object[]{"A", "1", "2023-01-01", "2023-12-31", ""},
                new Object[]{"B", "1", "2024-01-01", null, "{\"categoryentryentity.taxpayertype\":[\"ybnsr\"]}"});
    }

    @Test
    public void valuesInForcePerOrgAndForAllOrgs() {
        // Organization 100 gets both the unconditional and the matched conditional value;
        // organization 200 gets only the unconditional one.
        assertEquals(Arrays.asList("1", "2"), AssistService.queryAssistParams("jzjt", "100", "2024-03-01", "2024-03-31"));
        assertEquals(Collections.singletonList("1"), AssistService.queryAssistParams("jzjt", "200", "2024-03-01", "2024-03-31"));

        Map<String, String> expected = new HashMap<>();
        expected.put("jzjt", "2");
        expected.put("dkfs", "B");
        // In the map form, organization 100 gets "2", the condition-matched value, rather than the
        // unconditional "1".
        assertEquals(expected, AssistService.queryAssistParams(Arrays.asList("jzjt", "dkfs"), "100", "2024-03-01", "2024-03-31"));
        expected.remove("dkfs");
        expected.put("jzjt", "1");
        // Organization 200 has no dkfs entry in force, since "A" has expired and "B"'s condition
        // does not match, so that key is absent.
        assertEquals(expected, AssistService.queryAssistParams(Arrays.asList("jzjt", "dkfs"), "200", "2024-03-01", "2024-03-31"));
    }

    @Test
    public void newestOrgValueStaysAmongOrgValues() {
        // Both rows match organization 100 and are in force in March; they share a start date, and
        // "new" is listed first and ends later.
        assist("zcfs", new Object[]{"new", "1", "2024-01-01", "2024-12-31", "{\"categoryentryentity.taxpayertype\":\"ybnsr\"}"},
                new Object[]{"old", "1", "2024-01-01", "2024-06-30", "{\"categoryentryentity.taxpayertype\":\"ybnsr\"}"});
        assertEquals(Collections.singletonMap("zcfs", "new"),
                AssistService.queryAssistParams(Collections.singletonList("zcfs"), "100", "2024-03-01", "2024-03-31"));
    }
}
