/*
 * Exercises BillFilterOperPlugin, the dialog that edits a filter grid over one source bill,
 * through the FormView test host. setUp loads bills, invoice types, a voucher and the
 * tctb_datasource_entry rows that decide which fields the grid offers. It then registers
 * tpo_billfilter with a filtergridap FilterGrid and the plugin. openFilter shows the dialog from a
 * parent view, so its return data can be read after OK. The tests cover column setup, F7 lookups
 * on invoice type, the returned JSON and description, and the voucher defaults.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Store;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

public class BillFilterOperPluginTest {

    @Before
    public void setUp() throws Exception {
        Store.clear();
        FormView.clearForms();
        // Only datasource rows with wherestate "1" become filter columns. Table 900 yields billno
        // and invoicetype, and amount (wherestate "0") is left out. Table 901 yields booktype and
        // billstatus for vouchers.
        ExampleHost.loadData(JSON.parseObject("{"
                + "'bos_org':[{'id':100,'number':'SZ01','name':'深圳'}],"
                + "'bd_invoicetype':[{'id':2,'number':'2','name':'专票','createorg':100},{'id':4,'number':'4','name':'电子专票','createorg':100},"
                + " {'id':5,'number':'5','name':'普票','createorg':100},{'id':27,'number':'27','name':'机动车','createorg':200}],"
                + "'ar_finarbill':[{'id':1,'billno':'AR-1','amount':100.00,'org':{'entity':'bos_org','id':100},"
                + " 'invoicetype':{'entity':'bd_invoicetype','id':2},'entry':[{'material':{'entity':'bd_material','id':11}}]}],"
                + "'bd_accountbookstype':[{'id':7,'number':'100','accounttype':'1'}],"
                + "'gl_voucher':[{'id':9,'billstatus':'C','booktype':{'entity':'bd_accountbookstype','id':7}}],"
                + "'tctb_datasource_entry':[{'tableid':900,'wherestate':'1','fieldname':'billno','bizsubname':'应收单号'},"
                + " {'tableid':900,'wherestate':'1','fieldname':'invoicetype','bizsubname':'发票类型'},"
                + " {'tableid':900,'wherestate':'0','fieldname':'amount','bizsubname':'金额'},"
                + " {'tableid':901,'wherestate':'1','fieldname':'booktype','bizsubname':'账簿类型'},"
                + " {'tableid':901,'wherestate':'1','fieldname':'billstatus','bizsubname':'凭证状态'}]}"));
        // getControl("filtergridap") in the tests depends on this control registration for
        // tpo_billfilter.
        FormView.registerControls("tpo_billfilter", Collections.singletonMap("filtergridap", "FilterGrid"));
        FormView.registerForm("tpo_billfilter", Collections.singletonList(BillFilterOperPlugin.class.getName()));
    }

    private static FormView openFilter(Map<String, Object> params) {
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("tpo_rule");
        // The parent tpo_rule view has no plugins and no loaded data. It only hosts the dialog,
        // which becomes its first child.
        FormView rule = FormView.open(parent, new FormDataModel("tpo_rule"), Collections.emptyList(), null);
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("tpo_billfilter");
        dialog.setCustomParams(params);
        rule.showForm(dialog);
        return rule.getChildren().get(0);
    }

    /**
     * Each column is rendered as fieldName=fieldCaption and the list is sorted, so the assertions
     * do not depend on the grid's column order.
     */
    private static List<String> columns(FormView dialog) {
        return ((FilterGrid) dialog.getControl("filtergridap")).getFilterColumns().stream()
                .map(c -> c.get("fieldName") + "=" + c.get("fieldCaption")).sorted().collect(Collectors.toList());
    }

    @Test
    public void filterOfABillOffersItsConfiguredColumnsFiltersTheF7AndReturnsJsonAndDescription() {
        Map<String, Object> params = new HashMap<>();
        params.put(BillFilterOperPlugin.BillFilter_entityNumber, "ar_finarbill");
        params.put(BillFilterOperPlugin.BillFilter_entityId, 900L);
        params.put("orgid", "100");
        params.put("only_special", "true");
        FormView dialog = openFilter(params);
        // billno takes its configured bizsubname as caption. The base data field invoicetype is
        // offered as its name and number sub-fields, captioned with the field name plus a
        // sub-field caption.
        assertEquals(Arrays.asList("billno=应收单号", "invoicetype.name=invoicetype.名称", "invoicetype.number=invoicetype.编码"), columns(dialog));

        FilterCondition condition = ((FilterGrid) dialog.getControl("filtergridap")).getFilterGridState().getFilterCondition();
        // Row 0 tests billno against AR-1, and row 1 tests invoicetype.number against 2 and 5. The
        // compare codes are passed as they stand.
        condition.getFilterRow().add(new SimpleFilterRow("", "67", "billno", "", "0", Collections.singletonList(new FilterValue("AR-1"))));
        condition.getFilterRow().add(new SimpleFilterRow("", "17", "invoicetype.number", "", "0", Arrays.asList(new FilterValue("2"), new FilterValue("5"))));
        // F7 is opened first for row 1, which exists, and then for index 3, which does not. The
        // second call produces the tip naming the fourth row and an F7 cancelled message.
        dialog.filterF7("filtergridap", "invoicetype.number", 1);
        dialog.filterF7("filtergridap", "invoicetype.number", 3);
        dialog.click("btnok");

        List<String> messages = dialog.getMessages();
        // With only_special true and orgid 100, the F7 list is limited to numbers 2, 4 and 27 and
        // to the org 100 create, use or control-strategy clause. That leaves rows 2 and 4, since
        // type 27 was created by org 200. The selection keeps the row's existing values 2 and 5.
        assertEquals("F7 list: bd_invoicetype filter [number in ('2','4','27'), createorg = 100 OR (useorg = 100) OR (ctrlstrategy = '5')]"
                + " rows [2, 4] selected [2, 5]", messages.get(0));
        assertEquals("tip: 第4行之前存在配置行未配置数据的情况，请先配置好。", messages.get(1));
        assertEquals("F7 cancelled: invoicetype.number", messages.get(2));
        @SuppressWarnings("unchecked")
        Map<String, Object> ret = (Map<String, Object>) dialog.getReturnData();
        // The description joins each row's caption, compare text and semicolon-separated values
        // with a conjunction. KEY_FILTER_VALUE holds the whole condition as JSON, which parses
        // back into a FilterCondition with the rows in order.
        assertEquals("应收单号 等于 AR-1 并且 invoicetype.编码 在……中 2;5", ret.get(BillFilterOperPlugin.KEY_FILTERDESCRIPTION));
        FilterCondition back = JSON.parseObject((String) ret.get(BillFilterOperPlugin.KEY_FILTER_VALUE), FilterCondition.class);
        assertEquals("invoicetype.number", back.getFilterRow().get(1).getFieldName());
        // OK both sets the return data and closes the dialog.
        assertTrue(dialog.isClosed());
    }

    @Test
    public void voucherFilterStartsWithTheMainBookAndAuditedRows() {
        Map<String, Object> params = new HashMap<>();
        params.put(BillFilterOperPlugin.BillFilter_entityNumber, "gl_voucher");
        params.put(BillFilterOperPlugin.BillFilter_entityId, 901L);
        FormView dialog = openFilter(params);

        FilterCondition condition = ((FilterGrid) dialog.getControl("filtergridap")).getFilterGridState().getFilterCondition();
        // For gl_voucher the plugin fills two rows before any user input: book type number 100 and
        // voucher status C, as the description below shows.
        assertEquals(2, condition.getFilterRow().size());
        dialog.click("btnok");
        @SuppressWarnings("unchecked")
        Map<String, Object> ret = (Map<String, Object>) dialog.getReturnData();
        assertEquals("booktype.编码 等于 100 并且 凭证状态 等于 C", ret.get(BillFilterOperPlugin.KEY_FILTERDESCRIPTION));
        // The JSON itself is the failure message, so a missing booktype.number entry shows the
        // full value.
        assertTrue((String) ret.get(BillFilterOperPlugin.KEY_FILTER_VALUE), ((String) ret.get(BillFilterOperPlugin.KEY_FILTER_VALUE))
                .contains("\"FieldName\":\"booktype.number\""));
    }
}
