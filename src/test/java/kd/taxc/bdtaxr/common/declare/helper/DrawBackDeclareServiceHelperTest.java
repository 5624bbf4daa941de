/*
 * Checks two save paths. DrawBackDeclareServiceHelper.save writes a key map into a drawback
 * declaration's tables, and TaxBureauServiceHelper.saveData stores bureau-side data once per
 * period. setUp refills the shared request before each test with id 950, the template organisation
 * and type, and January 2024.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.TemplateData;

/** 退抵税申报表的保存，税局申报数据的保存 */
public class DrawBackDeclareServiceHelperTest {

    /**
     * A single request serves both tests; the bureau test adds a business map on top.
     */
    private final DeclareRequestModel request = new DeclareRequestModel();

    @Before
    public void setUp() {
        TemplateData.load();
        request.setId(950L);
        request.setOrgId(TemplateData.ORG_ID);
        request.setTemplateType(String.valueOf(TemplateData.TYPE_ID));
        request.setSkssqq("2024-01-01");
        request.setSkssqz("2024-01-31");
        request.setRefresh(false);
    }

    @Test
    public void drawbackDeclarationSavedToItsTables() {
        Map<String, String> newData = new HashMap<>();
        newData.put("tcetr_declare_main#1#id", "950");
        newData.put("tcetr_declare_main#1#org", "100");
        newData.put("tcetr_tdsb#1#tdse", "12.50");
        newData.put("tcetr_tdsb#2#tdse", "7.50");
        newData.put("tcetr_other#1#x", "1");
        newData.put("remark", "不带表名的字段不保存");
        // The last argument lists tcetr_tdsb as a table of the template; the main table is saved
        // as well, while tcetr_other and the key without a table name are not.
        new DrawBackDeclareServiceHelper().save(request, newData, null, Collections.singletonMap("tcetr_tdsb", "tcetr_tdsb"));
        assertEquals("100", Store.byId("tcetr_declare_main", "950").getString("org"));
        List<DynamicObject> rows = Store.find("tcetr_tdsb", new QFilter("sbbid", "=", "950"));
        // Rows 1 and 2 of tcetr_tdsb become two rows linked by sbbid 950.
        assertEquals(2, rows.size());
        // 模板外的表不保存
        assertEquals(0, Store.rows("tcetr_other").size());
    }

    @Test
    public void taxBureauDeclarationSavedOncePerPeriod() {
        request.setBusinessMap(Collections.singletonMap("declaredatatype", "0"));
        TaxBureauServiceHelper.saveData(null, "bdtaxr_taxbureau_sbb", request, "{\"bqybtse\":\"10\"}");
        TaxBureauServiceHelper.saveData(null, "bdtaxr_taxbureau_sbb", request, "{\"bqybtse\":\"12\"}");
        List<DynamicObject> rows = Store.rows("bdtaxr_taxbureau_sbb");
        // The second save for the same period replaces the first, leaving one row that holds the
        // later data.
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        // A declaredatatype of 0 in the request is stored as datatype 3.
        assertEquals("3", row.getString("datatype"));
        assertEquals("noneed", row.getString("comparestatus"));
        assertEquals(String.valueOf(TemplateData.TEMPLATE_ID), row.getString("templateid"));
        assertEquals("month", row.getString("taxlimit"));
        assertEquals("{\"bqybtse\":\"12\"}", row.getString("declaredata_tag"));
    }
}
