/*
 * Runs the save checks that TaxDeclareCheckFactory returns per declaration type against rows
 * written straight into the store. Declaration data is a map of entity#row#field keys to text
 * values, as a page holds them. Each test changes one or two keys between calls to switch a result
 * between OK and FAIL, and setUp stores three discount tree numbers for the deduction checks.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class TaxDeclareCheckFactoryTest {

    /**
     * kv alternates field name and value; an odd count leaves the last name without a value, and
     * reading kv[i + 1] then throws.
     */
    private static void row(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        Store.save(entity, o);
    }

    @Before
    public void setUp() {
        Store.clear();
        row("tpo_discount_tree", "id", 1L, "number", "JMSE00100");
        row("tpo_discount_tree", "id", 2L, "number", "JMSE00601");
        row("tpo_discount_tree", "id", 3L, "number", "JMSE00301A");
    }

    @Test
    public void citSmallMicroConflictAndIdNumberCheckedBeforeSave() {
        TaxDeclareCheckHandler handler = TaxDeclareCheckFactory.createHandler("qysdsjb");
        Map<String, String> data = new HashMap<>();
        data.put("tccit_qysds_ext_dyn3#1#item", "2");
        Map<String, String> update = new HashMap<>();
        update.put("tccit_qysds_zb#1#xxwlqy", "1");
        // Item 2 in dyn3 row 1 together with xxwlqy set to 1 fails.
        assertEquals(BaseResult.FAIL, handler.beforeSaveCheck(update, data, null).getCode());

        data.put("tccit_qysds_ext_dyn3#1#item", "1");
        update.put("tcvat_nsrxx#1#operatorno", "11010519491231002X");
        // Once the item is 1, the 18-character operator number ending in X passes and 123 fails,
        // so the id number check alone decides these two results.
        assertEquals(BaseResult.OK, handler.beforeSaveCheck(update, data, null).getCode());
        update.put("tcvat_nsrxx#1#operatorno", "123");
        assertEquals(BaseResult.FAIL, handler.beforeSaveCheck(update, data, null).getCode());
    }

    @Test
    public void citDeductionItemsConflictInDynamicRows() {
        TaxDeclareCheckHandler handler = TaxDeclareCheckFactory.createHandler("qysdsjb");
        Map<String, String> data = new HashMap<>();
        data.put("tcvat_nsrxx#1#org", "10");
        data.put("tcvat_nsrxx#1#skssqq", "2024-01-01");
        data.put("tcvat_nsrxx#1#skssqz", "2024-03-31");
        data.put("tccit_qysds_ext_dyn3#1#item", "2");
        // Row 1 already holds item 2; putting JMSE00301A in row 2 is accepted, while JMSE00100
        // throws a KDBizException reporting a conflict.
        assertTrue(handler.dynCheck(data, "tccit_qysds_ext_dyn3#2#item", "JMSE00301A"));
        try {
            handler.dynCheck(data, "tccit_qysds_ext_dyn3#2#item", "JMSE00100");
            throw new AssertionError("conflict not found");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("相冲突"));
        }
        // 年报的所属期须为整年：季度的属期不能保存
        assertEquals(BaseResult.FAIL, TaxDeclareCheckFactory.createHandler("qysdsnb").beforeSaveCheck(null, data, null).getCode());
        // The same data with the end moved to 2024-12-31 covers a whole year and passes.
        data.put("tcvat_nsrxx#1#skssqz", "2024-12-31");
        assertEquals(BaseResult.OK, TaxDeclareCheckFactory.createHandler("qysdsnb").beforeSaveCheck(null, data, null).getCode());
        // 其他类型用默认校验，全部通过
        assertEquals(BaseResult.OK, TaxDeclareCheckFactory.createHandler("zzsybnsr").beforeSaveCheck(null, data, null).getCode());
    }

    @Test
    public void stampTaxZeroDeclarationAndDuplicateRows() {
        row("bos_devportal_bizapp", "id", "app-tcret", "number", "tcret");
        // Zero declaration is switched on for org 10 in the tcret app's parameters; the param row
        // refers to the app by its id, app-tcret.
        row("bos_sys_appparam", "appid", "app-tcret", "orgid", 10L, "key", "zerodeclare", "value", Boolean.TRUE);
        row("bastax_taxorgan", "id", 5L, "name", "一分局");
        Map<String, String> data = new HashMap<>();
        data.put("tcvat_nsrxx#1#id", "700");
        data.put("tcvat_nsrxx#1#org", "10");
        data.put("tcvat_nsrxx#1#nsrmc", "甲公司");
        data.put("tcvat_nsrxx#1#taxauthority", "5");
        data.put("tcret_ccxws_zb_hb#1#taxtype", "印花税");
        data.put("tcret_ccxws_zb_hb#1#sm", "101110200");
        data.put("tcret_ccxws_zb_hb#1#startdate", "2024-01-01");
        data.put("tcret_ccxws_zb_hb#1#enddate", "2024-03-31");
        data.put("tcret_ccxws_zb_hb#1#ynse", "12.00");
        TaxDeclareCheckHandler handler = TaxDeclareCheckFactory.createHandler("ccxws");
        // With zero declaration on, a non-zero amount of 12.00 yields a message about zero
        // declaration.
        assertTrue(handler.beforeSaveCheck(null, data, null).getMessage().contains("零申报"));

        data.put("tcret_ccxws_zb_hb#1#ynse", "0");
        // row 10 is another tax; its amount is not the stamp tax row 1's
        data.put("tcret_ccxws_zb_hb#10#taxtype", "房产税");
        data.put("tcret_ccxws_zb_hb#10#ynse", "30.00");
        assertEquals(BaseResult.OK, handler.beforeSaveCheck(null, data, null).getCode());
        // A stored declaration 600 of the same org and tax authority, holding a row with the same
        // tax item and period, makes the new one a duplicate. The failure message names the
        // authority, looked up from bastax_taxorgan row 5.
        row("tcvat_nsrxx", "id", 600L, "org", 10L, "taxauthority", 5L, "type", "ccxws");
        row("tcret_ccxws_zb_hb", "sbbid", "600", "sm", "101110200",
                "startdate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2024-01-01"),
                "enddate", kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate("2024-03-31"));
        BaseResult result = handler.beforeSaveCheck(null, data, null);
        assertEquals(BaseResult.FAIL, result.getCode());
        assertTrue(result.getMessage().contains("一分局"));
    }
}
