/*
 * Tests TctbAdvanceConfForm, the tctb_advanceconf dialog shown from a rule form, through the
 * custom params it receives and the settings it returns. setUp loads one exchange-rate table, four
 * currencies and three rate-tree rows, and registers the dialog's controls and its plugin.
 * showFrom opens a parent form under an app id and returns the dialog shown from it. The CIT test
 * fills the conversion fields and checks the filtered currency F7s and the settings returned on
 * OK. The VAT refund test turns conversion on with the fields empty and expects OK to be refused.
 */
package kd.taxc.bdtaxr.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class TctbAdvanceConfFormTest {

    @Before
    public void setUp() throws Exception {
        Store.clear();
        FormView.clearForms();
        // Table 1 has rows 1→2, 1→3 and 4→2 (CNY→USD, CNY→EUR, JPY→USD). Its source currencies are
        // therefore 1 and 4 and its targets 2 and 3, the two F7 filters asserted later.
        ExampleHost.loadData(JSON.parseObject("{"
                + "'bd_exratetable':[{'id':1,'number':'ER01','name':'基准汇率表'}],"
                + "'bd_currency':[{'id':1,'number':'CNY','name':'人民币'},{'id':2,'number':'USD','name':'美元'},{'id':3,'number':'EUR','name':'欧元'},{'id':4,'number':'JPY','name':'日元'}],"
                + "'bd_exrate_tree':[{'exctable':1,'orgcur':{'entity':'bd_currency','id':1},'cur':{'entity':'bd_currency','id':2}},"
                + " {'exctable':1,'orgcur':{'entity':'bd_currency','id':1},'cur':{'entity':'bd_currency','id':3}},"
                + " {'exctable':1,'orgcur':{'entity':'bd_currency','id':4},'cur':{'entity':'bd_currency','id':2}}]}"));
        Map<String, String> controls = new HashMap<>();
        controls.put("combofield", "ComboEdit");
        controls.put("jsbl", "DecimalEdit");
        controls.put("exratetable", "BasedataEdit:bd_exratetable");
        controls.put("originalcoin", "BasedataEdit:bd_currency");
        controls.put("targetcoin", "BasedataEdit:bd_currency");
        FormView.registerControls("tctb_advanceconf", controls);
        FormView.registerForm("tctb_advanceconf", Collections.singletonList(TctbAdvanceConfForm.class.getName()));
    }

    /** The dialog shown from a rule form of an app. */
    private static FormView showFrom(String parentFormId, String appId, Map<String, Object> params) {
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId(parentFormId);
        parent.setServiceAppId(appId);
        FormView rule = FormView.open(parent, new FormDataModel(parentFormId), Collections.emptyList(), null);
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("tctb_advanceconf");
        dialog.setCustomParams(params);
        // The dialog is read back as the rule form's first child.
        rule.showForm(dialog);
        return rule.getChildren().get(0);
    }

    @Test
    public void citRuleDialogConvertsByExchangeRateWithFilteredCurrenciesAndReturnsTheSettings() {
        Map<String, Object> params = new HashMap<>();
        params.put(TctbAdvanceConfForm.ADVANCED_CONF_DATA, "bqhj,bnlj");
        params.put(TctbAdvanceConfForm.ADVANCED_CONF_VALUE, "bnlj");
        params.put(TctbAdvanceConfForm.DATA_TYPE, "jsflqs");
        // ADVANCED_CONF_DATA gives the comma-separated item codes and ADVANCED_CONF_VALUE the
        // preselected code. With this data type and rate, the vatrate field and rate panel are
        // expected visible.
        params.put(TctbAdvanceConfForm.VATRATE, "0.13");
        FormView dialog = showFrom("tccit_year_rule", "tccit", params);

        // Two codes in "bqhj,bnlj" give two combo items.
        assertEquals(2, ((ComboEdit) dialog.getControl("combofield")).getComboItems().size());
        assertEquals("bnlj", dialog.getModel().getValue("combofield"));
        assertEquals(Boolean.TRUE, dialog.isVisible("vatrate"));
        assertEquals(Boolean.TRUE, dialog.isVisible("rateflexpanelap"));
        // exratelogic starts as endavg, although the test never sets it.
        assertEquals("endavg", dialog.getModel().getValue("exratelogic"));

        // Opening the source currency F7 before a rate table is set gives a tip asking for the
        // table first, and the F7 is cancelled.
        dialog.f7Select("originalcoin", -1, null);
        dialog.getModel().setValue("convertrate", true);
        dialog.getModel().setValue("exratetable", 1L);
        // Once table 1 is set, the source F7 lists 1 and 4 and the target F7 lists 2 and 3.
        // Choosing 1 and 3 matches the CNY→EUR row.
        dialog.f7Select("originalcoin", -1, 1L);
        dialog.f7Select("targetcoin", -1, 3L);
        dialog.getModel().setValue("exratetype", "avg");
        dialog.click("btnok");

        List<String> messages = dialog.getMessages();
        assertEquals("tip: 请先选择汇率表", messages.get(0));
        assertEquals("F7 cancelled: originalcoin", messages.get(1));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith("bill bd_currency filter [id in (1,4)] rows [1, 4]")));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith("bill bd_currency filter [id in (2,3)] rows [2, 3]")));
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) dialog.getReturnData();
        // OK returns the chosen code under ADVANCED_CONF_JSON and its display text under
        // ADVANCED_CONF.
        assertEquals("bnlj", settings.get(TctbAdvanceConfForm.ADVANCED_CONF_JSON));
        assertEquals("本年累计", settings.get(TctbAdvanceConfForm.ADVANCED_CONF));
        // The rate comes back as a BigDecimal. compareTo is used so that a different scale of 0.13
        // still matches.
        assertEquals(0, new BigDecimal("0.13").compareTo((BigDecimal) settings.get(TctbAdvanceConfForm.VATRATE)));
        // The conversion settings come back as one JSON string, with the ids in it as strings.
        Map<?, ?> rate = JSON.parseObject((String) settings.get(TctbAdvanceConfForm.CONVERT_RATE_JSON));
        assertEquals("1", rate.get("exratetable"));
        assertEquals("1", rate.get("originalcoin"));
        assertEquals("3", rate.get("targetcoin"));
        assertTrue(dialog.isClosed());
    }

    @Test
    public void convertRequiredButMissingFieldsIsRefused() {
        Map<String, Object> params = new HashMap<>();
        params.put(TctbAdvanceConfForm.ADVANCED_CONF_DATA, "bqhj");
        // "gone" is not among the items, so the combo is expected to show the only item, bqhj.
        params.put(TctbAdvanceConfForm.ADVANCED_CONF_VALUE, "gone");
        FormView dialog = showFrom("tcvat_rule_refund", "tcvat", params);
        assertEquals("bqhj", dialog.getModel().getValue("combofield"));

        dialog.getModel().setValue("convertrate", true);
        dialog.click("btnok");
        // Conversion turned on with no table or currencies ends in the required-field error as the
        // last message, and no data is returned.
        assertEquals("error: 必录字段不得为空。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        assertEquals(null, dialog.getReturnData());
    }
}
