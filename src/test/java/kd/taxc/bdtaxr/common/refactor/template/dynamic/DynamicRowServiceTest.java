/*
 * Exercises DynamicRowService in three ways: fetching a template's dynamic rows by rule and by
 * plugin, turning saved detail rows back into row models and flat maps, and expanding formulas
 * across the rows of a dynamic area. setUp stores three invoices for org 100, a custom data source
 * with a rule set that sums amount by customer, and three dynrow definitions for template 510. One
 * definition is rule-driven and two are served by OtherTaxesPlugin. The formula test builds its
 * own three-row model and uses no stored rows.
 */
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DynamicRowServiceTest {

    /**
     * Template id shared by the dynrow definitions in setUp and by the service calls.
     */
    private static final long TEMPLATE = 510L;

    @Before
    public void setUp() {
        TemplateData.load();
        // The plugin counts calls in a static field, so it is reset before each test to keep
        // earlier counts out of the assertion.
        OtherTaxesPlugin.calls = 0;
        // a rule summing the org's invoice amounts by customer
        save("ar_invoice", "org", ref("bos_org", 100L), "customer", "华南公司", "amount", new BigDecimal("100"),
                "bizdate", DateUtils.stringToDate("2024-01-05"));
        save("ar_invoice", "org", ref("bos_org", 100L), "customer", "华南公司", "amount", new BigDecimal("50"),
                "bizdate", DateUtils.stringToDate("2024-01-06"));
        save("ar_invoice", "org", ref("bos_org", 100L), "customer", "北方公司", "amount", new BigDecimal("30"),
                "bizdate", DateUtils.stringToDate("2024-01-07"));
        // The data source reads ar_invoice; entries 11 and 12 expose its amount and customer
        // columns to the rule set.
        save("bdtaxr_custom_datasource", "id", 1L, "entityname", "ar_invoice", "entryentity", entry(
                row("entryentity", "fieldname", "org", "orgstate", true)));
        save("bdtaxr_datasource_entry", "id", 11L, "tableid", 1L, "fieldsubname", "ar_invoice", "fieldname", "amount");
        save("bdtaxr_datasource_entry", "id", 12L, "tableid", 1L, "fieldsubname", "ar_invoice", "fieldname", "customer");
        // Rule 400 sums amount and groups by customer with an empty condition, so one customer's
        // two invoices give 100 + 50 = 150 and the other's single invoice gives 30.
        save("bdtaxr_rule_set", "id", 400L, "number", "BY-CUSTOMER", "conditionjson", "",
                "fields", entry(row("fields", "distinctfield", ref("bdtaxr_datasource_entry", 11L), "func", "sum"),
                        row("fields", "distinctfield", ref("bdtaxr_datasource_entry", 12L), "func", "")),
                "groupfields", entry(row("groupfields", "fbasedataid", ref("bdtaxr_datasource_entry", 12L))));
        // The rule row is alone in group 1; the two plugin rows name the same plugin in group 2
        // with seq 1 and 2.
        dynRow(611L, "tcvat_ybnsr_fb#1", "rule_fetch", null, "1", 1L);
        dynRow(612L, "tcvat_qt#1", "plugin_fetch", OtherTaxesPlugin.class.getName(), "2", 1L);
        dynRow(613L, "tcvat_qt2#1", "plugin_fetch", OtherTaxesPlugin.class.getName(), "2", 2L);
    }

    /**
     * Saves one definition starting at row 1; only a rule_fetch row gets rule 400, any other type
     * gets rule id 0.
     */
    private static void dynRow(long id, String no, String type, String plugin, String group, long seq) {
        save("bdtaxr_template_dynrow", "id", id, "template_id", TEMPLATE, "dynrow_no", no, "start_row", 1L, "type", type,
                "rule_id", type.equals("rule_fetch") ? 400L : 0L, "pluginpath", plugin, "group_no", group, "seq_no", seq);
    }

    @Test
    public void fetchesATemplatesDynamicRowsByRuleAndByPlugin() {
        // orgId and the period bounds skssqq and skssqz are the parameters the rule and the plugin
        // are fetched with.
        Map<String, Object> param = new HashMap<>();
        param.put("orgId", 100L);
        param.put("skssqq", "2024-01-01");
        param.put("skssqz", "2024-01-31");
        List<DynamicRowModel> rows = DynamicRowService.getDynamicRowList(TEMPLATE, param);
        assertEquals(Arrays.asList("tcvat_ybnsr_fb#1", "tcvat_qt#1", "tcvat_qt2#1"),
                rows.stream().map(DynamicRowModel::getDynRowNo).collect(Collectors.toList()));
        // Each returned row is keyed by source entity and field joined with "#", with string
        // values.
        Map<String, String> byCustomer = rows.get(0).getRowList().stream()
                .collect(Collectors.toMap(r -> r.get("ar_invoice#customer"), r -> r.get("ar_invoice#amount")));
        assertEquals("150", byCustomer.get("华南公司"));
        assertEquals("30", byCustomer.get("北方公司"));
        // the global plugin was asked once for both of its tables
        assertEquals(1, OtherTaxesPlugin.calls);
        // The value 7 comes from the plugin's tcvat_qt2#1 model.
        assertEquals("7", rows.get(2).getRowList().get(0).get("tcvat_qt2#1#se"));
        // getDynRowNoList takes only the template id and returns the same numbers in the same
        // order.
        assertEquals(Arrays.asList("tcvat_ybnsr_fb#1", "tcvat_qt#1", "tcvat_qt2#1"), DynamicRowService.getDynRowNoList(TEMPLATE));
    }

    @Test
    public void readsTheDynamicRowsOfSavedData() {
        TemplateData.saveDeclaration();
        DynamicObjectCollection details = new DynamicObjectCollection();
        details.addAll(kd.bos.host.Store.rows("tcvat_ybnsr_fb"));
        Map<String, DynamicObjectCollection> data = Collections.singletonMap("tcvat_ybnsr_fb", details);
        // Groups the saved tcvat_ybnsr_fb detail rows, two from saveDeclaration, under the
        // template's dynrow.
        List<DynamicRowModel> rows = DynamicRowService.getInitedDynData(data, TEMPLATE);
        assertEquals(2, rows.get(0).getRowList().size());
        // getInitData flattens rows to entity#row#field keys, so the second detail row is row 2;
        // getDynRowData prefixes each key with the entity and "_".
        Map<String, String> flat = DynamicRowService.getInitData(rows);
        assertEquals("服务", flat.get("tcvat_ybnsr_fb#2#xmmc"));
        assertEquals("货物", DynamicRowService.getDynRowData(rows).get("tcvat_ybnsr_fb_tcvat_ybnsr_fb#1#xmmc"));
    }

    @Test
    public void expandsDynamicRowFormulas() {
        // A three-row area starting at row 1; the row maps stay empty because only their count
        // matters to expansion.
        DynamicRowModel detail = new DynamicRowModel();
        detail.setDynRowNo("tcvat_ybnsr_fb#1");
        detail.setStartRow(1L);
        detail.setGroupNo("1");
        detail.setRowList(Arrays.asList(new HashMap<>(), new HashMap<>(), new HashMap<>()));
        List<DynamicRowModel> dynList = Collections.singletonList(detail);

        // A sum over a column becomes a sum of the cells of rows 1 to 3; the expected string keeps
        // a leading space.
        Map<String, FormulaVo> sum = DynamicRowService.sumFormula(formulas("tcvat_nsrxx#1#hj", "sum(tcvat_ybnsr_fb#je)"), dynList);
        assertEquals(" sum({Q[tcvat_ybnsr_fb#1#je]}, {Q[tcvat_ybnsr_fb#2#je]}, {Q[tcvat_ybnsr_fb#3#je]})",
                sum.get("tcvat_nsrxx#1#hj").getFormula());

        // seq(A.000010) numbers rows from 10: the leading zeros drop and each later row adds one,
        // giving A.10, A.11, A.12.
        Map<String, FormulaVo> seq = DynamicRowService.seqFormula(formulas("tcvat_ybnsr_fb#1#xh", "seq(A.000010)"), dynList);
        assertEquals(Arrays.asList("{C[A.10]}", "{C[A.11]}", "{C[A.12]}"), Arrays.asList(seq.get("tcvat_ybnsr_fb#1#xh").getFormula(),
                seq.get("tcvat_ybnsr_fb#2#xh").getFormula(), seq.get("tcvat_ybnsr_fb#3#xh").getFormula()));

        // Row 1's formula is repeated for every row with only the area's row number changed; the
        // tcvat_nsrxx#1 reference stays on row 1.
        Map<String, FormulaVo> copy = DynamicRowService.copyFormula(
                formulas("tcvat_ybnsr_fb#1#se", "{Q[tcvat_ybnsr_fb#1#je]}*{Q[tcvat_nsrxx#1#sl]}"), dynList);
        assertEquals("{Q[tcvat_ybnsr_fb#3#je]}*{Q[tcvat_nsrxx#1#sl]}", copy.get("tcvat_ybnsr_fb#3#se").getFormula());

        DeclareRequestModel request = new DeclareRequestModel();
        request.setBusinessMap(Collections.singletonMap("rate", "0.13"));
        // The {[DynRowCustomFormula]class} marker names a plugin class; RateFormulaPlugin builds
        // one formula per row from the request's rate 0.13.
        Map<String, FormulaVo> custom = DynamicRowService.getCustomFormulas(
                formulas("tcvat_ybnsr_fb#1#se", "{[DynRowCustomFormula]" + RateFormulaPlugin.class.getName() + "}"), request, dynList);
        assertEquals("{Q[tcvat_ybnsr_fb#2#je]}*0.13", custom.get("tcvat_ybnsr_fb#2#se").getFormula());
        // an unknown plugin gives no formulas
        assertTrue(DynamicRowService.getCustomFormulas(formulas("tcvat_ybnsr_fb#1#se", "{[DynRowCustomFormula]no.such.Plugin}"),
                request, dynList).isEmpty());
    }

    /**
     * Wraps one formula of type "1" in an ordered single-entry map, the shape the expanders take.
     */
    private static Map<String, FormulaVo> formulas(String key, String formula) {
        FormulaVo vo = new FormulaVo();
        vo.setFormulaKey(key);
        vo.setFormula(formula);
        vo.setFormulaType("1");
        Map<String, FormulaVo> map = new LinkedHashMap<>();
        map.put(key, vo);
        return map;
    }
}
