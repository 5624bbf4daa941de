/*
 * Tests the older list plugin with one sequence on a declaration of 100 due, which a deferred-pay
 * application entry points to by sbbid. Apply needs a selection, then declares with type "0" and
 * copies the declared status to the application entry. cancelapply returns the row to editing. Pay
 * opens a date dialog, and the date it returns is stored as paydate; cancelpay returns the row to
 * unpaid. Last, with zero due, apply sets nopay on both the declaration and the application entry.
 */
package kd.taxc.bdtaxr.common.refactor.declare.old;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.entry;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The older declaration list: apply, cancel-apply, pay (date from its form) and cancel-pay. */
public class TaxDeclareQueryListPluginTest {

    private ListView list;
    private DynamicObject declare;

    @Before
    public void setUp() {
        Store.clear();
        org(100L, "深圳公司", "1", true, "zzs", "1");
        declare = save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "zzsybnsr", "billno", "VAT001",
                "skssqq", DateUtils.stringToDate("2026-01-01"), "skssqz", DateUtils.stringToDate("2026-01-31"),
                "billstatus", "C", "declarestatus", "editing", "paystatus", "unpaid", "bqybtse", new BigDecimal("100"),
                "entryentity", entry());
        // An application entry whose sbbid is the declaration's id; apply updates this entry as
        // well.
        save("bdtaxr_deferpay_apply", "entryentity", entry(row("entryentity", "sbbid", declare.getLong("id"))));
        // Registered with no plugins, so pay can open the date dialog as a child.
        FormView.registerForm("bdtaxr_paydate_confirm", Collections.emptyList());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_declare_query");
        p.setAppId("tcvat");
        list = new ListView(p, "tcvat_nsrxx");
        list.addPlugin(new TaxDeclareQueryListPlugin());
        list.open(null);
    }

    /**
     * Reads the row from the store each time, so each check sees the state after the latest
     * operation.
     */
    private DynamicObject stored() {
        return Store.byId("tcvat_nsrxx", declare.getLong("id"));
    }

    @Test
    public void applyCancelApplyPayAndCancelPay() {
        list.invokeOperation("apply");
        assertTrue(list.getMessages().contains("tip: 请先选择需要执行的记录。"));

        list.getBillList().select(declare.getLong("id"));
        list.invokeOperation("apply");
        assertEquals("declared", stored().getString("declarestatus"));
        assertEquals("0", stored().getString("declaretype"));
        assertEquals("declared", Store.rows("bdtaxr_deferpay_apply").get(0)
                .getDynamicObjectCollection("entryentity").get(0).getString("declarestatus"));

        list.invokeOperation("cancelapply");
        assertEquals("editing", stored().getString("declarestatus"));
        // Declares again, so pay starts from a declared row.
        list.invokeOperation("apply");

        list.invokeOperation("pay");
        FormView payDate = list.getChildren().get(list.getChildren().size() - 1);
        assertEquals("bdtaxr_paydate_confirm", payDate.getFormShowParameter().getFormId());
        // The dialog returns a plain date, which becomes the declaration's paydate.
        payDate.returnDataToParent(DateUtils.stringToDate("2026-02-15"));
        payDate.close();
        assertEquals("paid", stored().getString("paystatus"));
        assertEquals(DateUtils.stringToDate("2026-02-15"), stored().getDate("paydate"));

        list.invokeOperation("cancelpay");
        assertEquals("unpaid", stored().getString("paystatus"));
        // The list reloads at least once for each of the operations run so far.
        assertTrue(list.getBillList().getRefreshCount() >= 4);

        // nothing to pay: the application takes the declaration's statuses
        list.invokeOperation("cancelapply");
        // Zero due before the new apply, so its pay status becomes nopay.
        stored().set("bqybtse", BigDecimal.ZERO);
        list.invokeOperation("apply");
        DynamicObject applied = Store.rows("bdtaxr_deferpay_apply").get(0).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("nopay", stored().getString("paystatus"));
        assertEquals("nopay", applied.getString("paystatus"));
        assertEquals("declared", applied.getString("declarestatus"));
    }
}
