/*
 * Checks the filters EngineCalcFilterService builds for engine queries. Org filters take the orgs
 * related to a tax org under the org function that metadata declares for the field. Mapping
 * filters keep only the business rows a tax org has mapped to a tax category for a data source.
 * setUp loads that metadata and saves bills for orgs 11 to 13, balance rows for accounts 5001 and
 * 5002, and custom data source 9 on the balance account field; tearDown clears the metadata.
 */
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class EngineCalcFilterServiceTest {

    /**
     * Used as both start and end date, so the mapping queries cover a single day.
     */
    private final Date march1 = DateUtils.stringToDate("2026-03-01");

    @Before
    public void setUp() {
        Store.clear();
        // Both the header org and the entry org of ap_finapbill use org function "10", and the
        // balance account refers to bd_accountview.
        Metadata.load(JSON.parseObject("{\"ap_finapbill\": {\"fields\": {\"org\": {\"type\": \"org\", \"orgFunc\": \"10\"},"
                + " \"entryentity.org\": {\"type\": \"org\", \"orgFunc\": \"10\"}}},"
                + " \"gl_balance\": {\"fields\": {\"account\": {\"type\": \"basedata\", \"entity\": \"bd_accountview\"}}}}"));
        for (long org : new long[]{11L, 12L, 13L}) {
            // Each bill's header org and entry org are the same org, so either field picks out the
            // same bill.
            save("ap_finapbill", "billno", "AP" + org, "org", row("bos_org", "id", org), "entryentity", entry(row("entryentity", "org", row("bos_org", "id", org))));
        }
        // Data source 9 lists only the account field, which the failure test relies on.
        save("tctb_custom_datasource", "id", 9L, "entityname", "gl_balance",
                "entryentity", entry(row("entryentity", "fieldname", "account", "fieldsubname", "gl_balance")));
        for (long account : new long[]{5001L, 5002L}) {
            save("gl_balance", "account", row("bd_accountview", "id", account), "endlocal", 10);
        }
    }

    @After
    public void tearDown() {
        Metadata.clear();
    }

    private static List<String> billnos(QFilter filter) {
        return QueryServiceHelper.query("ap_finapbill", "billno", filter.toArray()).stream()
                .map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    public void orgFilterFollowsTheOrgRelationOfTheFieldsFunction() {
        Map<String, List<Long>> relation = new HashMap<>();
        // The relation key joins tax org 100 with function "10", the function declared for the
        // bill's org field, and lists orgs 11 and 12.
        relation.put(TaxOrgTakeRelationServiceHelper.getRelationMapKey(100L, "10"), Arrays.asList(11L, 12L));
        // AP13 is left out because org 13 is not in the relation.
        assertEquals(Arrays.asList("AP11", "AP12"), billnos(EngineCalcFilterService.getOrgQfilterByRelation(relation, 100L, "ap_finapbill", "ap_finapbill", "org")));
        // Naming the entry entity instead of the bill prefixes the property, which becomes
        // entryentity.org.
        QFilter entryFilter = EngineCalcFilterService.getOrgQfilterByRelation(relation, 100L, "ap_finapbill", "entryentity", "org");
        assertEquals("entryentity.org", entryFilter.getProperty());
        // Org 13 has no relation entry, so the filter falls back to org 13 itself.
        assertEquals(Collections.singletonList("AP13"), billnos(EngineCalcFilterService.getOrgQfilterByRelation(relation, 13L, "ap_finapbill", "ap_finapbill", "org")));
    }

    @Test
    public void dataSourceMappingFilterKeepsTheTaxsMappedRows() {
        // taxcategory holds a comma-separated list: 5001 is mapped for categories 1 and 2, and
        // 5002 only for 3.
        save("tctb_datasource_mapping", "datasource", 9L, "taxorg", 100L, "fieldkey", "account", "business", "bd_accountview",
                "businessid", "5001", "taxcategory", "1,2");
        save("tctb_datasource_mapping", "datasource", 9L, "taxorg", 100L, "fieldkey", "account", "business", "bd_accountview",
                "businessid", "5002", "taxcategory", "3");
        // Asking for category 1 for tax org 100 keeps only account 5001.
        QFilter filter = EngineCalcFilterService.getMappingQfilter(1L, 9L, Collections.singletonList(100L), march1, march1);
        List<Object> accounts = QueryServiceHelper.query("gl_balance", "account", filter.toArray()).stream()
                .map(r -> r.get("account")).collect(Collectors.toList());
        assertEquals(Collections.singletonList(5001L), accounts);
        // Org 200 has no mapping, so no filter is returned.
        assertNull(EngineCalcFilterService.getMappingQfilter(1L, 9L, Collections.singletonList(200L), march1, march1));
    }

    @Test(expected = KDBizException.class)
    public void mappingOnAFieldMissingFromTheDataSourceFails() {
        // The mapping names the org field, which data source 9 does not list, so building the
        // result throws.
        save("tctb_datasource_mapping", "datasource", 9L, "taxorg", 100L, "fieldkey", "org", "businessid", "1", "taxcategory", "1");
        EngineCalcFilterService.getMappingResult(1L, 9L, Collections.singletonList(100L), march1, march1);
    }
}
