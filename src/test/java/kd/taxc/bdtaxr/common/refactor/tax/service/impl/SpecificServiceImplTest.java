package kd.taxc.bdtaxr.common.refactor.tax.service.impl;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;

public class SpecificServiceImplTest {

    @Before
    public void setUp() throws Exception {
        Store.clear();
        ExampleHost.loadData(JSON.parseObject("{"
                + "'bd_material':[{'id':11,'number':'M11','name':'红酒'},{'id':12,'number':'M12','name':'白酒'},{'id':13,'number':'M13','name':'水'}],"
                + "'sm_salorder':["
                + " {'id':3001,'billno':'SO-001','billentry':[{'id':1,'material':{'entity':'bd_material','id':11}},{'id':2,'material':{'entity':'bd_material','id':12}}]},"
                + " {'id':3002,'billno':'SO-002','billentry':[{'id':3,'material':{'entity':'bd_material','id':11}},{'id':4,'material':{'entity':'bd_material','id':13}}]}],"
                + "'bastax_euproduct':["
                + " {'id':21,'enable':'1','country':1,'startdate':'2020-01-01','bastax_euproductbase':[{'comparevalue':'M11'}]},"
                + " {'id':22,'enable':'1','country':1,'startdate':'2020-01-01','bastax_euproductbase':[{'comparevalue':'M12'}]}],"
                + "'bdtaxr_billtax_configs':[{'id':1,'number':'BC01','specific_entity':[{'specificsourcekey':'sm_salorder',"
                + " 'specificfieldkey':'billentry.material.number','euproduct':1,'specificproduct':{'entity':'bastax_specific_product','id':901},"
                + " 'specificconditionjson':'{\"FilterRow\":[{\"FieldName\":\"billno\",\"CompareType\":\"60\",\"Value\":[{\"Value\":\"SO-\"}],\"Logic\":\"0\"}]}'}]}]}"));
    }

    private static List<Map<String, Object>> service(long billId) throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "sm_salorder");
        BillTaxVo billTaxVo = new BillTaxVo();
        billTaxVo.setEntityNumber("sm_salorder");
        billTaxVo.setDos(bill);
        billTaxVo.setTaxBillEntryKey("billentry");
        billTaxVo.setTaxBillEntry(bill.getDynamicObjectCollection("billentry").get(0));
        billTaxVo.setCountry(1L);
        billTaxVo.setDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "bdtaxr_billtax_configs");
        return new SpecificServiceImpl().service(billTaxVo, config, billTaxVo.getTaxBillEntry());
    }

    @Test
    public void billWhoseMaterialsAreAllEuProductsGetsTheSpecificProduct() throws Exception {
        List<Map<String, Object>> result = service(3001L);
        assertEquals(1, result.size());
        assertEquals(0L, result.get(0).get("entrytype"));
        assertEquals(901L, result.get(0).get("valueid"));
    }

    @Test
    public void billWithAMaterialOutsideTheEuProductsGetsNone() throws Exception {
        assertEquals(0, service(3002L).size());
    }
}
