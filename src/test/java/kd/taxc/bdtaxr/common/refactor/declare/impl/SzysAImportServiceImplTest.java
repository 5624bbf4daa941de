/*
 * Tests the szys_a import handler. The tier at tcwat_declare_a_base#1#sysedc is checked against
 * the province of the org's tax office, and getBillNo builds a bill number. The tax office and the
 * henan_declareA template set up a Henan case, where tier "6" is refused and "4" passes.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.declare.ImportHandlerFactory;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;

/** The water resource tax (form A) import rules: the tax tier a province allows, the bill number. */
public class SzysAImportServiceImplTest {

    @Test
    public void tierOfTheProvinceAndBillNumber() {
        Store.clear();
        org(100L, "河南水厂", "1", true, "szys", "1");
        // Attaches a tax office to the org's tax main row; the refusal message names Henan
        // province as that office's province.
        Store.rows("tctb_tax_main").get(0).set("taxoffice", save("bd_taxoffice", "longnumber", "14100000000001"));
        DynamicObject template = save("bdtaxr_template_main", "number", "henan_declareA");
        ImportExcelHandler handler = ImportHandlerFactory.createHandler("szys_a");
        ImportDataVo vo = new ImportDataVo();
        vo.setOrgId("100");
        Map<String, String> result = new HashMap<>();
        result.put("tcwat_declare_a_base#1#sysedc", "6");
        ValidDataResultVo refused = handler.validResultMap(vo, result, template);
        assertEquals("适用税额等次【适用税额标准】不适用于河南省税务组织。", refused.getMessage());
        result.put("tcwat_declare_a_base#1#sysedc", "4");
        assertTrue(handler.validResultMap(vo, result, template).getSuccess());
        // The bill number is a fixed prefix with a six-digit sequence, and the date passed in does
        // not appear in it.
        assertEquals("TCWAT_DECLARE_QUERY000001", handler.getBillNo("1", "2026-03-31"));
    }
}
