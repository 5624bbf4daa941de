/*
 * Exercises FormulaService over a store seeded before each test with five formula rows of template
 * 9100 and a deduction row for org 100. A page cache built per taxpayer type carries the template
 * id, draft purpose and type. Tests run query, cal, checkFormula, save and cancel on it in page
 * order. They read results from the returned maps, from the business params cached as JSON under
 * CACHE_BIZ_PARAM, and from saved rows.
 */
package kd.taxc.bdtaxr.common.formula.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.host.Store;
import kd.bos.mvc.cache.PageCache;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class FormulaServiceTest {

    /**
     * Key prefix for row 1 of tcvat_ybnsr_zb; ZB + "xse" is tcvat_ybnsr_zb#1#xse.
     */
    private static final String ZB = "tcvat_ybnsr_zb#1#";

    static void formula(String key, String type, String formula) {
        // Each row gets the same title, content and check type; when the check fails, the
        // content's placeholder is filled with the ynse value.
        Rows.save(QueryFormulaService.FORMULA_ENTITY, "templateid", "9100", "formulakey", key, "formulatype", type,
                "formula", formula, "title", "应纳税额为负", "content", "应纳税额{F[{Q[tcvat_ybnsr_zb#ynse]}]}小于0", "checktype", "1");
    }

    static IPageCache cache(String type) {
        IPageCache cache = new PageCache("page-" + type);
        cache.put("templateid", "9100");
        cache.put("draftpurpose", "nssb");
        cache.put("taxPayerType", type);
        return cache;
    }

    @Before
    public void setUp() {
        Store.clear();
        formula(ZB + "deadline", "1", "{P[deadline]}");
        formula(ZB + "xxse", "1", "{Q[" + ZB + "xse]} * 0.13");
        // ynse is xxse minus jxse, and xxse is 13% of xse; the type 2 row below shares the ynse
        // key and checks that it is not negative.
        formula(ZB + "ynse", "1", "{Q[" + ZB + "xxse]} - {Q[" + ZB + "jxse]}");
        formula(ZB + "mdt", "1", "{P[mdtYtse]}");
        formula(ZB + "ynse", "2", "{Q[" + ZB + "ynse]} >= 0");
        // A deduction of 12.5 for org 100, draft purpose nssb, January 2024; query returns it
        // through the mdtYtse param.
        Rows.save("tcvat_mdts_ytse", "org", 100L, "draftpurpose", "nssb", "type", "mdt", "ytse", new BigDecimal("12.5"),
                "startdate", DateUtils.stringToDate("2024-01-01"), "enddate", DateUtils.stringToDate("2024-01-31"));
    }

    @Test
    public void vatDeclarationQueryCalCheckSaveAndCancel() {
        IPageCache cache = cache("zzsybnsr");
        Map<String, String> data = FormulaService.query(cache, "zzsybnsr", "100", "2024-01-01", "2024-01-31", false);
        assertEquals("aysb", data.get(ZB + "deadline"));
        assertEquals("12.5", data.get(ZB + "mdt"));
        assertEquals("aysb", JSON.parseObject(cache.get(FormulaService.CACHE_BIZ_PARAM)).getString("deadline"));

        FormulaService.cal(cache, ZB + "xse", "1000");
        // xse 1000 gives xxse 1000 * 0.13 = 130; jxse 200 then gives ynse 130 - 200 = -70.
        Map<String, String> changed = FormulaService.cal(cache, ZB + "jxse", "200");
        assertEquals("130", changed.get(ZB + "xxse"));
        assertEquals("-70", changed.get(ZB + "ynse"));

        // -70 fails ynse >= 0, so exactly one error comes back.
        List<Map<String, String>> errors = FormulaService.checkFormula(cache);
        assertEquals(1, errors.size());
        assertEquals("应纳税额-70小于0", errors.get(0).get("content"));

        FormulaService.save(cache);
        DynamicObject saved = Store.rows("tcvat_ybnsr_zb").get(0);
        assertEquals("1000", saved.getString("xse"));
        assertEquals(cache.get("cache_sbbid"), saved.getString("sbbid"));

        // cancel empties the cached results and sbbid, and the next query reads the saved row
        // back, so xse and ynse keep 1000 and -70.
        FormulaService.cancel(cache);
        assertTrue(CacheUtils.getInstance().getDataResult(cache).isEmpty());
        assertNull(cache.get("sbbid"));
        Map<String, String> reopened = FormulaService.query(cache, "zzsybnsr", "100", "2024-01-01", "2024-01-31", false);
        assertEquals("-70", reopened.get(ZB + "ynse"));
        assertEquals("1000", reopened.get(ZB + "xse"));
    }

    @Test
    public void accrualAndPrepayParametersGoToThePageCache() {
        Rows.save("tcvat_jzjt_filing", "org", 100L, "billstatus", "C", "jmxmmc", Rows.save("bd_jmxmmc", "number", "jmxmmc_jzjt_2"),
                "bayxqq", DateUtils.stringToDate("2023-01-01"), "bayxqz", DateUtils.stringToDate("2025-12-31"));
        Rows.save("tcvat_diffdeduct_sjjt", "org", 100L, "taxperiod", "2024-01", "deadline", "aysb", "jzjt", "1", "currentamount", new BigDecimal("150"));
        Rows.save("tcvat_diffdeduct_sjjt", "org", 100L, "taxperiod", "2024-01", "deadline", "aysb", "jzjt", "0", "currentamount", new BigDecimal("50"));
        DynamicObject december = Rows.save("tcvat_nsrxx", "org", 100L, "type", "zzsybnsr",
                "skssqq", DateUtils.stringToDate("2023-12-01"), "skssqz", DateUtils.stringToDate("2023-12-31"));
        Rows.save("tcvat_ybnsr_fb3", "sbbid", december.getPkValue().toString(), "qmye", new BigDecimal("25"));
        IPageCache sjjt = cache("zzsybnsr");
        sjjt.put("draftpurpose", "sjjt");
        FormulaService.query(sjjt, "draft_zzsybnsr_sjjt", "100", "2024-01-01", "2024-01-31", false);
        Map<String, Object> sjjtParam = JSON.parseObject(sjjt.get(FormulaService.CACHE_BIZ_PARAM));
        assertEquals("draft_zzsybnsr_sjjt", sjjtParam.get("templatetype"));
        assertEquals("50%", sjjtParam.get("tsbl"));
        assertEquals("4", sjjtParam.get("jmxmmc"));
        assertEquals("200", sjjtParam.get("cekcdgBqfseHj"));
        assertEquals("150", sjjtParam.get("cekcdgBqfseHjJzjtS"));
        assertEquals("25", sjjtParam.get("sqsbbFb3Qmye"));

        Rows.save("tctb_org_change_record", "org", 100L, "taxpayertype", "ybnsr", "effectdate", DateUtils.stringToDate("2020-01-01"));
        // The prepay query uses template type zzsyjskb with a tax org and a prepay type in the
        // cache; the org's taxpayer type record takes effect in 2020.
        IPageCache prepay = cache("ybnsr");
        prepay.put("taxorg", "100");
        prepay.put("prepaytype", "1");
        FormulaService.query(prepay, "zzsyjskb", "100", "2024-01-01", "2024-01-31", false);
        Map<String, Object> prepayParam = JSON.parseObject(prepay.get(FormulaService.CACHE_BIZ_PARAM));
        assertEquals("1", prepayParam.get("taxmaininfo"));
        assertEquals("", prepayParam.get("projectAddress"));
        assertEquals("0", prepayParam.get("type"));
    }

    /**
     * Template 9101 runs from 2023-01-01 to 2024-12-31 and 9102 from 2025-01-01 with no end, each
     * with its own cell type for xse. The period alone therefore decides between cell type 3 and
     * 5, and a null or empty template id both mean none was given.
     */
    @Test
    public void cellConfigOfTheTemplateInForceInThePeriod() {
        DynamicObject type = Rows.save("tpo_template_type", "id", 10L, "number", "zzsybnsr");
        Rows.save("bdtaxr_template_main", "id", 9101L, "type", type, "startdate", DateUtils.stringToDate("2023-01-01"),
                "enddate", DateUtils.stringToDate("2024-12-31"));
        Rows.save("bdtaxr_template_main", "id", 9102L, "type", type, "startdate", DateUtils.stringToDate("2025-01-01"));
        Rows.save(QueryFormulaService.FORMULA_ENTITY, "templateid", 9101L, "taxtype", type, "formulatype", "3", "formulakey", ZB + "xse", "celltype", "3");
        Rows.save(QueryFormulaService.FORMULA_ENTITY, "templateid", 9102L, "taxtype", type, "formulatype", "3", "formulakey", ZB + "xse", "celltype", "5");
        assertEquals("3", FormulaService.queryCellConfig("zzsybnsr", "2024-01-01", "2024-01-31", null).get(ZB + "xse").getCellType());
        assertEquals("5", FormulaService.queryCellConfig("zzsybnsr", "2025-01-01", "2025-01-31", "").get(ZB + "xse").getCellType());
    }
}
