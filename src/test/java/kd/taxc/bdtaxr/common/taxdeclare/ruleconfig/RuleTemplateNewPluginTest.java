/*
 * Tests the rule template form plugins. Each rule row pairs a custom data source with an amount
 * field, a filter condition and an advanced setting. setUp loads data sources, their field
 * entries, a bill and a default advanced setting. It then registers the rule form's controls and
 * do-nothing operations, plus the filter and advanced-setting child forms with their plugins.
 * openRule opens a bill model holding one empty entry row under a portal view. The first test
 * walks one row through source, amount, filter, advanced setting, copy and save. The second runs
 * three plugins over a 1-suffixed entry.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.plugin.TctbAdvanceConfForm;

public class RuleTemplateNewPluginTest {

    /**
     * The form id selects the default row for bdtaxr_advanceconf_default (table ar_finarbill,
     * field amount gives bnlj). The copied rule's number starts with its upper-case form.
     */
    private static final String RULE_FORM = "tcvat_rule_demo";

    @Before
    public void setUp() throws Exception {
        Store.clear();
        FormView.clearForms();
        // Data source 900 (ar_finarbill) owns field entries 501 and 502, and 901 owns 503. An
        // amount F7 on a row with source 900 therefore lists 501 and 502 only.
        ExampleHost.loadData(JSON.parseObject("{"
                + "'bos_org':[{'id':100,'number':'SZ01','name':'深圳'}],"
                + "'tctb_custom_datasource':[{'id':900,'number':'DS01','name':'ar_finarbill','entityname':'ar_finarbill','ischild':'false',"
                + " 'entryentity':[{'id':501,'fieldname':'amount','accesslogic':'bqhj,bnlj'}]},{'id':901,'number':'DS02','name':'ap_finapbill'}],"
                + "'tctb_datasource_entry':[{'id':501,'tableid':900,'fieldname':'amount','fieldsubname':'ar_finarbill','wherestate':'0'},"
                + " {'id':502,'tableid':900,'fieldname':'billno','fieldsubname':'ar_finarbill','wherestate':'1','bizsubname':'单据编号'},"
                + " {'id':503,'tableid':901,'fieldname':'amount','fieldsubname':'ap_finapbill','wherestate':'0'}],"
                + "'ar_finarbill':[{'id':1,'billno':'AR-1','amount':10.00}],"
                + "'bdtaxr_advanceconf_default':[{'entity':'tcvat_rule_demo','table':'ar_finarbill','field':'amount','value':'bnlj'}]}"));
        Map<String, String> ruleControls = new HashMap<>();
        // Control types are written as Type:entity, so each BasedataEdit names the base data its
        // F7 lists.
        ruleControls.put("table", "BasedataEdit:tctb_custom_datasource");
        ruleControls.put("amountfield", "BasedataEdit:tctb_datasource_entry");
        ruleControls.put("entryentity", "EntryGrid");
        FormView.registerControls(RULE_FORM, ruleControls);
        FormView.registerDonothing(RULE_FORM, Arrays.asList("setting", "setadvancedconf", "saverule"));
        FormView.registerControls("bdtaxr_filtercondition", Collections.singletonMap("filtergridap", "FilterGrid"));
        // The filter dialog reuses BillFilterOperPlugin under the form id bdtaxr_filtercondition,
        // so its OK returns a description and JSON as in BillFilterOperPluginTest.
        FormView.registerForm("bdtaxr_filtercondition", Collections.singletonList(BillFilterOperPlugin.class.getName()));
        Map<String, String> confControls = new HashMap<>();
        confControls.put("combofield", "ComboEdit");
        confControls.put("originalcoin", "BasedataEdit:bd_currency");
        confControls.put("targetcoin", "BasedataEdit:bd_currency");
        FormView.registerControls("bdtaxr_advancedconf", confControls);
        FormView.registerForm("bdtaxr_advancedconf", Collections.singletonList(TctbAdvanceConfForm.class.getName()));
    }

    private static FormView openRule(Map<String, Object> params, DynamicObject loaded) {
        FormShowParameter portal = new FormShowParameter();
        portal.setFormId("bos_portal");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(RULE_FORM);
        p.setParentPageId(FormView.open(portal, new FormDataModel("bos_portal"), Collections.emptyList(), null).getPageId());
        p.setCustomParams(params);
        BillModel model = new BillModel(RULE_FORM);
        // Every row field the plugins read or write is present: empty ones are null, datatype is
        // zjqs and absolute is false.
        DynamicObject row = new DynamicObject(new DynamicObjectType("entryentity"));
        for (String k : new String[]{"table", "amountfield", "filtercondition", "conditionjson", "advancedconf", "advancedconfjson"}) {
            row.set(k, null);
        }
        row.set("datatype", "zjqs");
        row.set("absolute", false);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        model.getDataEntity().set("entryentity", rows);
        model.getDataEntity().set("org", null);
        // org is declared as a bos_org reference. The copy test later reads it back as a
        // DynamicObject with id 100.
        model.declareReference("org", "bos_org");
        return FormView.open(p, model, Collections.singletonList(RuleTemplateNewPlugin.class.getName()), loaded);
    }

    @Test
    public void ruleRowTakesSourceAmountFilterAndAdvancedSettingsAndACopiedRuleIsSavedAsTpoRule() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", 100L);
        FormView rule = openRule(params, null);
        // With only orgid passed, the rule opens as a private rule.
        assertEquals("private", rule.getModel().getValue("ruletype"));

        // The first amount F7 comes before any source is chosen and only produces the tip asking
        // for a data source. Once table 900 is set, the F7 is filtered to tableid 900.
        rule.f7Select("amountfield", 0, null);
        rule.f7Select("table", 0, 900L);
        rule.f7Select("amountfield", 0, 501L);
        assertEquals("tip: 请先选择数据源。", rule.getMessages().get(0));
        // The fourth message is the filtered F7 list, checked by its ending: rows 501 and 502.
        assertTrue(rule.getMessages().get(3), rule.getMessages().get(3).endsWith("filter [tableid = 900] rows [501, 502]"));
        // Choosing amount field 501 fills the advanced setting from the default row, showing the
        // caption of bnlj.
        assertEquals("本年累计", rule.getModel().getValue("advancedconf", 0));

        // setting opens the filter dialog as the rule's first child. Its OK writes the description
        // (captioned by bizsubname) into filtercondition and the JSON into conditionjson of row 0.
        rule.invokeOperation("setting");
        FormView filter = rule.getChildren().get(0);
        ((FilterGrid) filter.getControl("filtergridap")).getFilterGridState().getFilterCondition().getFilterRow()
                .add(new SimpleFilterRow("", "67", "billno", "", "0", Collections.singletonList(new FilterValue("AR-1"))));
        filter.click("btnok");
        assertEquals("单据编号 等于 AR-1", rule.getModel().getValue("filtercondition", 0));
        assertTrue(((String) rule.getModel().getValue("conditionjson", 0)).contains("\"FieldName\":\"billno\""));

        // setadvancedconf opens the second child preset to bnlj. Switching it to bqhj writes the
        // caption into advancedconf and the code into advancedconfjson.
        rule.invokeOperation("setadvancedconf");
        FormView conf = rule.getChildren().get(1);
        assertEquals("bnlj", conf.getModel().getValue("combofield"));
        conf.getModel().setValue("combofield", "bqhj");
        conf.click("btnok");
        assertEquals("本期合计", rule.getModel().getValue("advancedconf", 0));
        assertEquals("bqhj", rule.getModel().getValue("advancedconfjson", 0));

        rule.getModel().setValue("number", "RULE-001");
        rule.getModel().setValue("name", "收入规则");
        params = new HashMap<>();
        // The copy receives the whole serialized entity as ruledetail, with tpo_rule as the
        // operation source, the copy flag and group 77.
        params.put("ruledetail", DynamicObjectUtils.serializeDynamicObjToStr(rule.getModel().getDataEntity()));
        params.put("operateSource", "tpo_rule");
        params.put("iscopy", true);
        params.put("groupId", 77L);
        // The copy opens on an empty loaded tcvat_rule_demo object. It gets a fresh number built
        // from the form id rather than RULE-001, and keeps org 100 and the row's filter
        // description.
        FormView copy = openRule(params, new DynamicObject(new DynamicObjectType(RULE_FORM)));
        String number = (String) copy.getModel().getValue("number");
        assertTrue(number, number.startsWith("TCVAT_RULE_DEMO"));
        assertEquals(100L, ((DynamicObject) copy.getModel().getValue("org")).getLong("id"));
        assertEquals("单据编号 等于 AR-1", copy.getModel().getEntryRowEntity("entryentity", 0).getString("filtercondition"));
        // For a tpo_rule copy the form's own save button is hidden. saverule instead writes
        // exactly one tpo_rule row carrying the new number, group 77 and the rule detail including
        // advancedconfjson.
        assertEquals(Boolean.FALSE, copy.isVisible("bar_save"));
        copy.invokeOperation("saverule");

        List<DynamicObject> saved = Store.rows("tpo_rule");
        assertEquals(1, saved.size());
        assertEquals(number, saved.get(0).getString("number"));
        assertEquals(77L, saved.get(0).getLong("group"));
        assertTrue(saved.get(0).getString("ruledetail_tag").contains("\"advancedconfjson\":\"bqhj\""));
        assertEquals("success: 保存成功。", copy.getMessages().get(copy.getMessages().size() - 1));
    }

    @Test
    public void formMultiAndFormNewRulesTakeBackTheFilterOfASuffixedEntry() {
        // The panel holds entryentity and entryentity1, and the table, amount and standing-book
        // fields include 1-suffixed copies. The plugins under test therefore work on the suffixed
        // entry.
        Map<String, String> controls = new HashMap<>();
        controls.put("conentpanel", "Container:entryentity,entryentity1");
        controls.put("entryentity", "EntryGrid");
        controls.put("entryentity1", "EntryGrid");
        for (String k : new String[]{"table", "table1", "table12"}) {
            controls.put(k, "BasedataEdit:tctb_custom_datasource");
        }
        controls.put("amountfield", "BasedataEdit:tctb_datasource_entry");
        controls.put("amountfield1", "BasedataEdit:tctb_datasource_entry");
        controls.put("standingbooks", "BasedataEdit:tccit_standbook");
        FormView.registerControls("tccit_rule_demo", controls);
        FormView.registerDonothing("tccit_rule_demo", Collections.singletonList("setting1"));
        // Each plugin gets a fresh model whose entryentity1 row already has source 900, with an
        // empty filter, condition and amount field.
        for (Class<?> plugin : Arrays.asList(RuleTemplateFormPlugin.class, RuleTemplateNewMultiPlugin.class, RuleTemplateFormNewPlugin.class)) {
            BillModel model = new BillModel("tccit_rule_demo");
            DynamicObject row = new DynamicObject(new DynamicObjectType("entryentity1"));
            row.set("table1", Store.byId("tctb_custom_datasource", 900L));
            row.set("filtercondition1", null);
            row.set("conditionjson1", null);
            row.set("amountfield1", null);
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.add(row);
            model.getDataEntity().set("entryentity1", rows);
            model.declareReference("org", "bos_org");
            FormShowParameter p = new FormShowParameter();
            p.setFormId("tccit_rule_demo");
            p.setCustomParam("orgid", 100L);
            FormView rule = FormView.open(p, model, Collections.singletonList(plugin.getName()), null);
            assertEquals(plugin.getSimpleName(), "private", rule.getModel().getValue("ruletype"));
            // the amount field of the entry's row lists the fields of the row's source
            rule.f7Select("amountfield1", 0, null);
            String shown = rule.getMessages().get(rule.getMessages().size() - 1);
            // For RuleTemplateFormPlugin and RuleTemplateNewMultiPlugin, the amount F7 lists
            // entries 501 and 502 of the row's source. For RuleTemplateFormNewPlugin the last
            // message is expected not to end that way.
            assertEquals(shown, plugin != RuleTemplateFormNewPlugin.class, shown.endsWith("filter [tableid = 900] rows [501, 502]"));

            // setting1 must open exactly one filter dialog for the suffixed row. The messages are
            // added to the failure text to explain any other count.
            rule.invokeOperation("setting1");
            assertEquals(plugin.getSimpleName() + rule.getMessages(), 1, rule.getChildren().size());
            FormView filter = rule.getChildren().get(0);
            ((FilterGrid) filter.getControl("filtergridap")).getFilterGridState().getFilterCondition().getFilterRow()
                    .add(new SimpleFilterRow("", "83", "billno", "", "0", Collections.singletonList(new FilterValue("AR-9"))));
            filter.click("btnok");
            // OK writes the not-equal description for AR-9 into filtercondition1, the suffixed
            // column of row 0.
            assertEquals(plugin.getSimpleName(), "单据编号 不等于 AR-9", rule.getModel().getValue("filtercondition1", 0));
        }
    }
}
