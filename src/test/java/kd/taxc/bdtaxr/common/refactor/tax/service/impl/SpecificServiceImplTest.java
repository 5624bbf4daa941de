/*
 * Checks when SpecificServiceImpl gives a bill entry the specific product of a bill tax config.
 * The config's row names a source bill, a material field path, an EU product flag and a JSON
 * filter condition. The first two tests run the service on sales orders directly and vary whether
 * every material number is among the enabled EU product records. The last two run it on invoices
 * whose entries reach the order rows only through BOTP links, one linking upward and one downward,
 * so the condition must be read on the linked order row. A met condition returns one map holding
 * entrytype and valueid, and an unmet one returns an empty list.
 */
package kd.taxc.bdtaxr.common.refactor.tax.service.impl;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.ExampleHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.tax.vo.BillTaxVo;

public class SpecificServiceImplTest {

    @Before
    public void setUp() throws Exception {
        Store.clear();
        // Order 3001 holds M11 and M12, both listed as EU products. Order 3002 holds M11 and M13,
        // and M13 is not listed. Config 1's filter works on billno, and both billnos start with
        // SO-.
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

    /**
     * The VO's entity is the order itself, so no link lookup is involved; the first entry is the
     * tax entry and the date falls after the EU products' start date.
     */
    private static List<Map<String, Object>> service(long billId) throws Exception {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "sm_salorder");
        BillTaxVo billTaxVo = new BillTaxVo();
        billTaxVo.setEntityNumber("sm_salorder");
        billTaxVo.setDos(bill);
        billTaxVo.setTaxBillEntryKey("billentry");
        billTaxVo.setTaxBillEntry(bill.getDynamicObjectCollection("billentry").get(0));
        billTaxVo.setCountry(1L);
        billTaxVo.setDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "bdtaxr_billtax_configs");
        return new SpecificServiceImpl().service(billTaxVo, config, billTaxVo.getTaxBillEntry());
    }

    @Test
    public void billWhoseMaterialsAreAllEuProductsGetsTheSpecificProduct() throws Exception {
        // Both materials of 3001 are EU products, so one map comes back carrying entrytype 0 and
        // the config's specificproduct id 901.
        List<Map<String, Object>> result = service(3001L);
        assertEquals(1, result.size());
        assertEquals(0L, result.get(0).get("entrytype"));
        assertEquals(901L, result.get(0).get("valueid"));
    }

    @Test
    public void billWithAMaterialOutsideTheEuProductsGetsNone() throws Exception {
        // One material, M13, outside the EU product list is enough for an empty result.
        assertEquals(0, service(3002L).size());
    }

    @Test
    public void conditionOnTheSourceBillReadsTheEntryRowLinkedThroughBotp() throws Exception {
        // the invoice's entry keeps its outbound row (srcentryid); BOTP links the outbound rows up to the order rows
        ExampleHost.loadData(JSON.parseObject("{"
                + "'sm_salorder':[{'id':3003,'billno':'SO-003','billentry':[{'id':5,'region':'EU','material':{'entity':'bd_material','id':11}},"
                + " {'id':6,'region':'CN','material':{'entity':'bd_material','id':12}}]}],"
                + "'botp_link':[{'sbillentity':'sm_salorder','sentrykey':'billentry','sbillid':3003,'sentryid':5,"
                + " 'tbillentity':'im_saloutbill','tentrykey':'billentry','tbillid':7001,'tentryid':61},"
                + " {'sbillentity':'sm_salorder','sentrykey':'billentry','sbillid':3003,'sentryid':6,"
                + " 'tbillentity':'im_saloutbill','tentrykey':'billentry','tbillid':7001,'tentryid':62}],"
                + "'sm_salinvoice':[{'id':4001,'entry':[{'id':41,'srcentryid':61}]},{'id':4002,'entry':[{'id':42,'srcentryid':62}]}],"
                + "'bdtaxr_billtax_configs':[{'id':2,'number':'BC02','specific_entity':[{'specificsourcekey':'sm_salorder',"
                + " 'specificfieldkey':'billentry.material.number','euproduct':1,'specificproduct':{'entity':'bastax_specific_product','id':902},"
                + " 'specificconditionjson':'{\"FilterRow\":[{\"FieldName\":\"billentry.region\",\"CompareType\":\"67\",\"Value\":[{\"Value\":\"EU\"}],\"Logic\":\"0\"}]}'}]}]}"));
        // Invoice 4001's entry keeps srcentryid 61, an outbound row linked from order row 5
        // (region EU). Invoice 4002 keeps 62, linked from row 6 (CN). The bill key tells the
        // service that the source ids are outbound rows.
        long[] found = specificProducts(4001L, "im_saloutbill");
        // only the invoice row that came from the EU order row meets the condition
        assertEquals(902L, found[0]);
        // Zero is the helper's value for an empty result, meaning no specific product.
        assertEquals(0L, found[1]);
    }

    @Test
    public void conditionOnTheSourceBillFollowsTheBotpLinksDown() throws Exception {
        // the invoices' entries keep their contract rows; BOTP links the contract rows down to the order rows
        ExampleHost.loadData(JSON.parseObject("{"
                + "'sm_salorder':[{'id':3003,'billno':'SO-003','billentry':[{'id':5,'region':'EU','material':{'entity':'bd_material','id':11}},"
                + " {'id':6,'region':'CN','material':{'entity':'bd_material','id':12}}]}],"
                + "'botp_link':[{'sbillentity':'conm_salcontract','sentrykey':'billentry','sbillid':8001,'sentryid':81,"
                + " 'tbillentity':'sm_salorder','tentrykey':'billentry','tbillid':3003,'tentryid':5},"
                + " {'sbillentity':'conm_salcontract','sentrykey':'billentry','sbillid':8001,'sentryid':82,"
                + " 'tbillentity':'sm_salorder','tentrykey':'billentry','tbillid':3003,'tentryid':6}],"
                + "'sm_salinvoice':[{'id':4011,'entry':[{'id':51,'srcentryid':81}]},{'id':4012,'entry':[{'id':52,'srcentryid':82}]}],"
                + "'bdtaxr_billtax_configs':[{'id':2,'number':'BC02','specific_entity':[{'specificsourcekey':'sm_salorder',"
                + " 'specificfieldkey':'billentry.material.number','euproduct':1,'specificproduct':{'entity':'bastax_specific_product','id':902},"
                + " 'specificconditionjson':'{\"FilterRow\":[{\"FieldName\":\"billentry.region\",\"CompareType\":\"67\",\"Value\":[{\"Value\":\"EU\"}],\"Logic\":\"0\"}]}'}]}]}"));
        // Here the source ids 81 and 82 are contract rows, and the links run from them down to
        // order rows 5 and 6. The expected result therefore matches the upward case: 902 for the
        // EU row and none for the CN row.
        long[] found = specificProducts(4011L, "conm_salcontract");
        // only the invoice row whose contract row went down to the EU order row meets the condition
        assertEquals(902L, found[0]);
        // The second invoice's contract row 82 leads to order row 6, whose region CN fails the
        // condition.
        assertEquals(0L, found[1]);
    }

    /** The specific product found for the first entry of two invoices in a row, the bill key naming the invoices' source. */
    private static long[] specificProducts(long firstInvoice, String billKey) throws Exception {
        // Config 2 carries product 902 and a condition on billentry.region rather than billno.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(2L, "bdtaxr_billtax_configs");
        long[] found = new long[2];
        // The two invoices have consecutive ids, so found[0] belongs to firstInvoice and found[1]
        // to firstInvoice + 1.
        for (int i = 0; i < 2; i++) {
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(firstInvoice + i, "sm_salinvoice");
            BillTaxVo billTaxVo = new BillTaxVo();
            billTaxVo.setEntityNumber("sm_salinvoice");
            billTaxVo.setDos(invoice);
            billTaxVo.setTaxBillEntryKey("entry");
            billTaxVo.setTaxBillEntry(invoice.getDynamicObjectCollection("entry").get(0));
            // srcentryid is the invoice entry field holding the linked row id; billKey and
            // billEntryKey name the bill and entry that those ids belong to, matching the BOTP
            // link rows.
            billTaxVo.setEntrySourceKey("srcentryid");
            billTaxVo.setBillKey(billKey);
            billTaxVo.setBillEntryKey("billentry");
            billTaxVo.setCountry(1L);
            billTaxVo.setDate(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
            // Order 3003 is placed in the VO's source data under sm_salorder, the config's
            // specificsourcekey.
            billTaxVo.getSourceData().put("sm_salorder", QueryServiceHelper.query("sm_salorder", "id", new QFilter[]{new QFilter("id", "=", 3003L)}));
            List<Map<String, Object>> result = new SpecificServiceImpl().service(billTaxVo, config, billTaxVo.getTaxBillEntry());
            // An empty result becomes 0. Otherwise valueid is cast to Long, which assumes the
            // service stores it as a Long.
            found[i] = result.isEmpty() ? 0L : (Long) result.get(0).get("valueid");
        }
        return found;
    }
}
