/*
 * Checks that TaxLogService turns one priced material line into a bill tax log row plus a log
 * content row whose text lists the numbered matching steps. The first test prepares a BillTaxVo
 * and fills its material line DTO with the matched configs, the where-field values, the
 * specific-product rows and the 4P list. It then runs TaxRuleServiceImpl on the same VO, so the
 * rule results land in that DTO. Next it hands the VO, the calling bill and the line to the
 * service and calls executor. The second test shows that a service built with true writes no log
 * row.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog;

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
import kd.bos.ext.taxc.vo.TaxLineVo;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.service.impl.TaxRuleServiceImpl;
import kd.taxc.bdtaxr.common.refactor.tax.service.impl.TaxRuleServiceImplTest;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FieldsAndDataTypeVo;
import kd.taxc.bdtaxr.common.refactor.tax.vo.FourPVo;

public class TaxLogServiceTest {

    @Before
    public void setUp() throws Exception {
        // Clearing the store matters because the assertions read row 0 and the row counts of the
        // log entities.
        Store.clear();
        // Reuses the rule data of TaxRuleServiceImplTest, where product 9001 meets R1 and R2 also
        // needs an address.
        ExampleHost.loadData(JSON.parseObject(TaxRuleServiceImplTest.DATA));
        // Adds the where field for billno, specific product 901 and config 1, whose single
        // specific row points at that product; these supply the text of step 1 and the
        // specific-product part.
        ExampleHost.loadData(JSON.parseObject("{"
                + "'bdtaxr_where_fields':[{'billnumber':'sm_salorder','number':'billno','name':'单据编号'}],"
                + "'bastax_specific_product':[{'id':901,'number':'SP01','name':'葡萄酒'}],"
                + "'bdtaxr_billtax_configs':[{'id':1,'number':'BC01','name':'销售订单计税','callcondition':'全部',"
                + " 'specific_entity':[{'specificsource':'销售订单','specificfield':'物料','specificcondition':'','specificproduct':{'entity':'bastax_specific_product','id':901}}]}]}"));
    }

    @Test
    public void writesTheBillTaxLogWithSevenStepsPerMaterialLine() throws Exception {
        BillTaxVo billTaxVo = new BillTaxVo();
        billTaxVo.setOrgId(100L);
        billTaxVo.setCountry(1L);
        billTaxVo.setDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
        billTaxVo.setTaxcodeProperty("VAT");
        billTaxVo.setCurrentBillKey("sm_salorder");
        TaxLogMaterialLineDto line = billTaxVo.getTaxLogMaterialLineDto();
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "bdtaxr_billtax_configs");
        line.collectBillTaxConfigs(new DynamicObject[]{config});
        // The same config is both one of the matched configs and the last one, so step 1 lists
        // BC01 once.
        line.collectLastBillTaxConfig(config);
        line.collectBillConfigsFieldList(Collections.singletonList(new FieldsAndDataTypeVo("billno", "SO-001")));
        Map<DynamicObject, Map<String, Object>> rows = new HashMap<>();
        Map<String, Object> value = new HashMap<>();
        value.put("entrytype", 0L);
        value.put("valueid", 901L);
        // The value map is keyed by the config's first specific_entity row; valueid 901 is what
        // the log shows as SP01.
        rows.put(config.getDynamicObjectCollection("specific_entity").get(0), value);
        line.collectFourPList(Collections.singletonMap("SpecificServiceImpl", rows));
        // Only a product 4P with no address 4P, so R2's address entry is unmet and R1 is the rule
        // met, as asserted at the end.
        List<FourPVo> fourP = Arrays.asList(new FourPVo("bastax_taxproduct", 0L, 9001L));
        line.collectFourP(fourP);
        // Run before executor because rule matching writes the met and unmet rules into
        // billTaxVo's material line DTO, which the log text reads.
        List<TaxLineVo> taxLines = new TaxRuleServiceImpl().service(billTaxVo, fourP);

        TaxLogService logService = new TaxLogService(false);
        logService.collectBillTaxVo(billTaxVo);
        Map<String, Object> callBill = new HashMap<>();
        callBill.put("billid", 3001L);
        callBill.put("billno", "SO-001");
        callBill.put("billlname", "销售订单");
        logService.collectCallBillMap(callBill);
        logService.collectTaxResults("succ");
        // The test adds the line to the service's list itself; one line gives the single content
        // row asserted below.
        logService.getMaterialLineDtos().add(line);
        logService.executor(null);

        assertEquals(1, taxLines.size());
        DynamicObject log = Store.rows("bdtaxr_billtaxlog").get(0);
        assertEquals("SO-001", log.getString("number"));
        assertTrue(log.getString("lognumber").startsWith("JS"));
        List<DynamicObject> contents = Store.rows("bdtaxr_logcontent");
        assertEquals(1, contents.size());
        assertEquals("succ", contents.get(0).getString("lineresults"));
        // The content row points back to the log through billtaxlog holding the log's primary key.
        assertEquals(log.getPkValue(), contents.get(0).get("billtaxlog"));
        String business = contents.get(0).getString("businesslog_tag");
        assertTrue(business, business.contains("1、匹配单据生成业务配置\n匹配到的单据生成业务配置：\nBC01 销售订单计税,调用条件：全部"));
        assertTrue(business, business.contains("[单据编号]:SO-001"));
        assertTrue(business, business.contains("特殊产品要素\n销售订单 物料 => SP01 葡萄酒"));
        assertTrue(business, business.contains("(2)不满足条件的税务规则:\nR2 产品加地址\n规则条件：产品要素  = P1 AND 地址要素 发货地 in 深圳,广州"));
        assertTrue(business, business.contains("(3)满足条件的税务规则:\nR1 产品规则"));
        assertTrue(business, business.contains("6、确定税务规则\nR1 产品规则"));
        assertTrue(business, business.contains("7、输出税码税率\n税码：增值税13% 税率：13%"));
    }

    @Test
    public void closedLogWritesNothing() {
        // With true the executor writes no bdtaxr_billtaxlog row, even though nothing was
        // collected.
        TaxLogService logService = new TaxLogService(true);
        logService.executor(null);
        assertEquals(0, Store.rows("bdtaxr_billtaxlog").size());
    }
}
