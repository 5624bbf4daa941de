/*
 * Covers DeclareService's risk items, template lookup and risk-result query against the Store.
 * setUp clears the Store and saves one declaration with id 800, riskstatus 0 and riskcontent
 * normal, so each test starts from that state. item builds the two-key maps that the risk methods
 * take.
 */
package kd.taxc.bdtaxr.common.declare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;

public class DeclareServiceTest {

    private static Map<String, String> item(String k1, String v1, String k2, String v2) {
        Map<String, String> m = new HashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

    @Before
    public void setUp() {
        Store.clear();
        saveDeclaration();
    }

    private static void saveDeclaration() {
        DynamicObject nsrxx = BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
        nsrxx.set("id", 800L);
        nsrxx.set("riskstatus", "0");
        nsrxx.set("riskcontent", "normal");
        Store.save("tcvat_nsrxx", nsrxx);
    }

    @Test
    public void riskItemsSavedMarkedAndDeleted() {
        DeclareService service = new DeclareService();
        List<Map<String, String>> checks = Collections.singletonList(item("title", "表间校验", "content", "附表一与主表不等"));
        List<Map<String, String>> risks = Collections.singletonList(item("id", "9", "tctrcriskname", "税负异常"));
        // With ALL_RISK, one check item and one risk item are saved as two rows, and the
        // declaration turns to riskstatus 1 and riskcontent abnormal.
        assertTrue(service.saveRiskItem("800", checks, risks, DeclareService.ALL_RISK));
        assertEquals(2, Store.find("bdtaxr_declare_risk", new QFilter("sbbid", "=", 800L)).size());
        DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(800L, "tcvat_nsrxx");
        assertEquals("1", nsrxx.getString("riskstatus"));
        assertEquals("abnormal", nsrxx.getString("riskcontent"));

        // 只更新风险事项时保留一般事项
        assertTrue(service.saveRiskItem("800", null, null, DeclareService.ONLY_RISK));
        // After ONLY_RISK with no risks, the first remaining row is the check item with itemtype
        // 1, and riskstatus returns to 0.
        assertEquals("1", Store.find("bdtaxr_declare_risk", new QFilter("sbbid", "=", 800L)).get(0).getString("itemtype"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(800L, "tcvat_nsrxx").getString("riskstatus"));

        // The cast makes Arrays.asList build a List<Object>, which fills the set of declaration
        // ids to delete.
        service.deleteRiskItem(new java.util.HashSet<>(Arrays.asList((Object) 800L)));
        assertEquals(0, Store.find("bdtaxr_declare_risk", new QFilter("sbbid", "=", 800L)).size());
    }

    @Test
    public void templateOfADeclarationFound() {
        TemplateData.load();
        DeclareRequestModel model = new DeclareService().getRequestModelMulti("100", "10", "2024-01-01", "2024-01-31", 0L);
        // getRequestModelMulti takes organisation, type and period as strings; the business map is
        // set empty before the template lookup.
        model.setBusinessMap(new HashMap<>());
        assertEquals(Long.valueOf(TemplateData.TEMPLATE_ID), new DeclareService().getTemplateId(model));
    }

    @Test
    public void tctrcResultsEmptyWithoutLicence() {
        DynamicObject risk = BusinessDataServiceHelper.newDynamicObject("tctrc_handle_list");
        risk.set("runorg", 10L);
        Store.save("tctrc_handle_list", risk);
        // A tctrc_handle_list row exists for run organisation 10, yet the query is expected to
        // return nothing.
        assertTrue(new DeclareService().queryTctrcResult("10", "zzsybnsr", "2024-01-01", "2024-01-31").isEmpty());
    }
}
