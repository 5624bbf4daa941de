/*
 * Runs the qtsf_tysbb save check against an in-memory store and field metadata, with the
 * declaration given as a map of "entity#row#field" keys to string values. The steps run in
 * sequence on the same data map and store. Each step changes one input so that the next rule
 * becomes the first to fail: the operator id number, then the missing licence without approved
 * zero declaration, then a non-zero amount, then the declare date.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** 其他税费通用申报表保存前校验：经办人身份证、零申报（许可未激活时只有核定零申报可保存）、动态行 */
public class QtsfTysbbDeclareCheckImplTest {

    /**
     * Rebuilt before each test; the steps in the test then change single entries in place.
     */
    private final Map<String, String> data = new HashMap<>();

    @Before
    public void setUp() {
        Store.clear();
        Metadata.clear();
        // Field names from this metadata are what the check messages quote, such as the amount
        // field's name in the zero-amount message.
        Metadata.load(JSON.parseObject("{'totf_sjfzsf_dtb': {'name': '附征税费', 'fields': {"
                + "'zspm': {'type': 'text', 'name': '征收品目'}, 'ynse': {'type': 'decimal', 'name': '本期应纳税（费）额'},"
                + "'jsfyjs': {'type': 'decimal', 'name': '计税（费）依据'}}}}"));
        // The totf app's id app-totf is what the app parameter saved later refers to.
        Rows.save("bos_devportal_bizapp", "id", "app-totf", "number", "totf");
        // Org 10's tax main record enables the qtsf category with the item 工会经费 paid monthly from
        // 2020-01-01; the monthly period is what the declare-date rule reads.
        Rows.save("tctb_tax_main", "id", 1L, "orgid", 10L, "status", "C", "enable", "1", "taxationsys", 1L,
                "categoryentryentity", Rows.entry(Rows.row("categoryentryentity", "taxtype", "qtsf", "enable", "1")),
                "qtsfentity", Rows.entry(Rows.row("qtsfentity", "collectrate", Rows.row("tpo_zspm", "name", "工会经费"),
                        "effectivestart", DateUtils.stringToDate("2020-01-01"), "taxperiod", "month")));
        Rows.save("bd_taxcategory", "id", 77L, "name", "其他收入");
        Rows.save("tpo_zspm", "id", 78L, "name", "工会经费");
        data.put("tcvat_nsrxx#1#org", "10");
        data.put("tcvat_nsrxx#1#nsrmc", "甲公司");
        data.put("tcvat_nsrxx#1#type", "qtsf_tysbb");
        data.put("tcvat_nsrxx#1#skssqq", "2024-01-01");
        data.put("tcvat_nsrxx#1#skssqz", "2024-01-31");
        data.put("tcvat_nsrxx#1#declaredate", "2024-02-10");
        data.put("totf_sjfzsf_dtb#1#zspm", "工会经费");
        data.put("tcvat_nsrxx#1#taxauthority", "5");
        data.put("totf_sjfzsf_dtb#1#zsxm", "其他收入");
        data.put("totf_sjfzsf_dtb#1#startdate", "2024-01-01");
        data.put("totf_sjfzsf_dtb#1#enddate", "2024-01-31");
        // A non-zero amount, so the zero-amount rule fails once zero declaration applies.
        data.put("totf_sjfzsf_dtb#1#ynse", "5");
    }

    @Test
    public void qtsfDeclarationCheckedBeforeSave() {
        TaxDeclareCheckHandler handler = TaxDeclareCheckFactory.createHandler("qtsf_tysbb");
        Map<String, String> update = Collections.singletonMap("tcvat_nsrxx#1#operatorno", "12345");
        assertTrue(handler.beforeSaveCheck(update, data, null).getMessage().contains("身份证不合法"));

        // 许可未激活（许可服务拒绝），又非核定零申报：不能保存
        assertTrue(handler.beforeSaveCheck(null, data, null).getMessage().contains("许可尚未激活且非核定零申报"));

        // 核定零申报的品目：应纳费额须为零
        Rows.save("bos_sys_appparam", "appid", "app-totf", "orgid", 10L, "key", "zerodeclare_ghjf", "value", Boolean.TRUE);
        BaseResult result = handler.beforeSaveCheck(null, data, null);
        assertTrue(result.getMessage(), result.getMessage().contains("【本期应纳税（费）额】的值【5】不为零"));
        data.put("totf_sjfzsf_dtb#1#ynse", "0");
        result = handler.beforeSaveCheck(null, data, null);
        assertEquals(result.getMessage(), BaseResult.OK, result.getCode());

        // 动态行：按月缴纳的品目，申报日期须为所属期止的次月
        data.put("tcvat_nsrxx#1#declaredate", "2024-03-10");
        assertTrue(handler.beforeSaveCheck(null, data, null).getMessage().contains("申报日期应为所属期止次月"));
    }
}
