/*
 * Tests rule matching in TaxRuleServiceImpl for org 100, country 1 and a date in 2024. The service
 * takes a list of 4P values and picks the rule whose entries are met. When two rules are met, the
 * one with more met entries wins. The rule's item result is a tax code, giving one TaxLineVo, or a
 * tax group, giving one line per code in the group's order. The last rule is recorded in the VO's
 * material line DTO and a counter is kept on the VO. DATA is public because TaxLogServiceTest
 * loads the same rules.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service.impl;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FourPVo;

public class TaxRuleServiceImplTest {

    /** Tax rules of country 1: R1 (product 9001) gives code VAT13; R2 (product 9001 and an address in 1,2) gives group G1. */
    public static final String DATA = "{"
            + "'bastax_taxcode':["
            + " {'id':501,'number':'VAT13','name':'增值税13%','useorg':100,'country':1,'enable':'1','status':'C','startdate':'2020-01-01',"
            + "  'taxtype':{'entity':'bastax_taxtype','id':7},'offsetlogo':'0','taxcodeproperty':'VAT',"
            + "  'entryentity1':[{'valuesource':'bd_taxrate','valueid':'601'}]},"
            + " {'id':502,'number':'CT','name':'城建税','useorg':100,'country':1,'enable':'1','status':'C','startdate':'2020-01-01',"
            + "  'taxtype':{'entity':'bastax_taxtype','id':8},'offsetlogo':'1','taxcodeproperty':'OTHER'}],"
            + "'bd_taxrate':[{'id':601,'number':'13%','name':'13%','taxrate':13.00,'country':1,'activedate':'2019-04-01'}],"
            + "'bastax_taxgroup':[{'id':701,'useorg':100,'country':1,'enable':'1','status':'C','startdate':'2020-01-01',"
            + "  'entryentity':[{'taxcode':{'entity':'bastax_taxcode','id':502},'order':2},{'taxcode':{'entity':'bastax_taxcode','id':501},'order':1}]}],"
            + "'bdtaxr_tax_rules':["
            + " {'id':801,'number':'R1','name':'产品规则','useorg':100,'type':{'entity':'bdtaxr_tax_ruletype','id':1,'country':1},"
            + "  'enable':'1','status':'C','startdate':'2020-01-01','itemresult':{'entity':'bastax_taxcode','id':501},"
            + "  'entryentity':[{'entryclass':'bastax_taxproduct','condition':'=','valueid':'9001','link':'AND','valuename':'P1'}]},"
            + " {'id':802,'number':'R2','name':'产品加地址','useorg':100,'type':{'entity':'bdtaxr_tax_ruletype','id':1,'country':1},"
            + "  'enable':'1','status':'C','startdate':'2020-01-01','itemresult':{'entity':'bastax_taxgroup','id':701},"
            + "  'entryentity':[{'entryclass':'bastax_taxproduct','condition':'=','valueid':'9001','link':'AND','valuename':'P1'},"
            + "   {'entryclass':'bastax_addresstype','entrytype':{'entity':'bastax_addresstype','id':3,'name':'发货地'},"
            + "    'condition':'in','valueid':'1,2','link':'AND','valuename':'深圳,广州'}]}]}";

    /**
     * Rebuilt in setUp, so the recorded last rule and the counter start fresh for each test.
     */
    private BillTaxVo billTaxVo;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        ExampleHost.loadData(JSON.parseObject(DATA));
        billTaxVo = new BillTaxVo();
        billTaxVo.setOrgId(100L);
        billTaxVo.setCountry(1L);
        billTaxVo.setDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
        // The tests expect default tax code 1 for code 501 (property VAT) and 0 for 502 (property
        // OTHER).
        billTaxVo.setTaxcodeProperty("VAT");
    }

    @Test
    public void matchingRuleGivesItsTaxCodeAndRate() {
        // The address 4P has type 3 and value 5. R2 needs a value in 1,2, so only R1 is met, and
        // R1 gives code 501.
        List<TaxLineVo> lines = new TaxRuleServiceImpl().service(billTaxVo,
                Arrays.asList(new FourPVo("bastax_taxproduct", 0L, 9001L), new FourPVo("bastax_addresstype", 3L, 5L)));

        assertEquals(1, lines.size());
        TaxLineVo line = lines.get(0);
        assertEquals(Long.valueOf(501L), line.getTaxCode());
        // Tax type 7 and rate 601 come from code 501's taxtype and its entryentity1 row, and the
        // percent comes from bd_taxrate 601.
        assertEquals(Long.valueOf(7L), line.getTaxType());
        assertEquals(Long.valueOf(601L), line.getTaxRate());
        // compareTo ignores scale, so 13.00 and 13 compare equal, where equals would not.
        assertEquals(0, new BigDecimal("13").compareTo(line.getTaxRatePercent()));
        assertEquals(1, line.getDefaultTaxCode());
        assertEquals("R1", billTaxVo.getTaxLogMaterialLineDto().getLastTaxRule().getString("number"));
        // The counter is 1 here and stays 0 when no rule is met.
        assertEquals(1, billTaxVo.getAtomicInteger().get());
    }

    @Test
    public void ruleWithMostMetEntriesWinsAndATaxGroupGivesALinePerCodeInOrder() {
        // Address value 2 is in 1,2, so R2 meets two entries against R1's one and wins. Its group
        // 701 gives the lines.
        List<TaxLineVo> lines = new TaxRuleServiceImpl().service(billTaxVo,
                Arrays.asList(new FourPVo("bastax_taxproduct", 0L, 9001L), new FourPVo("bastax_addresstype", 3L, 2L)));

        assertEquals("R2", billTaxVo.getTaxLogMaterialLineDto().getLastTaxRule().getString("number"));
        assertEquals(2, lines.size());
        // The group lists 502 with order 2 before 501 with order 1, yet the lines come out by
        // order, 501 first.
        assertEquals(Long.valueOf(501L), lines.get(0).getTaxCode());
        assertEquals(1, lines.get(0).getOrder());
        assertEquals(Long.valueOf(502L), lines.get(1).getTaxCode());
        // Code 502 has no entryentity1 rate row, so its line has no rate.
        assertEquals(null, lines.get(1).getTaxRate());
        assertEquals(0, lines.get(1).getDefaultTaxCode());
    }

    @Test
    public void noRuleMetGivesNoLine() {
        // Product 9002 meets neither rule's product entry, so no line is produced.
        List<TaxLineVo> lines = new TaxRuleServiceImpl().service(billTaxVo,
                Arrays.asList(new FourPVo("bastax_taxproduct", 0L, 9002L)));

        assertEquals(0, lines.size());
        assertEquals(0, billTaxVo.getAtomicInteger().get());
    }
}
