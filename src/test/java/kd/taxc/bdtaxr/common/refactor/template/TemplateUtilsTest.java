/*
 * Checks how TemplateUtils picks templates, maps entity fields, deletes reports and formats
 * values, using rows saved into the in-memory store. Each test starts from TemplateData.load()
 * plus the rows setUp adds. Those rows are four admin divisions forming a province, city, district
 * and second city, taxpayers for org 100 and org 200, and two non-general templates of one type.
 * One template carries a registered-address condition and the other a zero-declaration condition.
 * The tests then call the static utilities and assert on the ids, maps and strings they return, so
 * setUp must have run before any lookup.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import static kd.taxc.bdtaxr.common.refactor.template.TemplateData.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateUtilsTest {

    /** Taxpayers registered in 深圳市南山区 (org 100) and 广州市 (org 200). */
    private static final String IN_SHENZHEN = ("{'FilterRow': [{'FieldName': 'registeraddress.fullname', 'CompareType': '67',"
            + " 'Value': [{'Value': '广东省深圳市'}]}]}").replace('\'', '"');
    /**
     * Condition on the zerodeclare field; the test expects its template from
     * getZeroDeclareTemplate and never from getTemplateObjectByConfig. Conditions are written with
     * single quotes and turned into double quotes so the JSON needs no escaping in Java source.
     */
    private static final String ZERO_DECLARE = ("{'FilterRow': [{'FieldName': 'zerodeclare', 'CompareType': '67',"
            + " 'Value': [{'Value': '1'}]}]}").replace('\'', '"');
    /**
     * Condition on taxpayertype "ybnsr", the value saved for the org 100 taxpayer and not for the
     * org 200 one, so the old-template lookup can tell the two apart.
     */
    private static final String GENERAL_TAXPAYER = ("{'FilterRow': [{'FieldName': 'taxpayertype', 'CompareType': '67',"
            + " 'Value': [{'Value': 'ybnsr'}]}]}").replace('\'', '"');

    @Before
    public void setUp() {
        // Shared fixtures come first; the org 200 case relies on them for the general template
        // TemplateData.TEMPLATE_ID.
        TemplateData.load();
        Rows.save("bd_admindivision", "id", 1L, "fullname", "广东省");
        // Each division points to its parent, so district 3 lies under city 2, which is what lets
        // a condition on the city match a taxpayer registered in the district.
        Rows.save("bd_admindivision", "id", 2L, "fullname", "广东省深圳市", "parent", Rows.ref("bd_admindivision", 1L));
        Rows.save("bd_admindivision", "id", 3L, "fullname", "广东省深圳市南山区", "parent", Rows.ref("bd_admindivision", 2L));
        Rows.save("bd_admindivision", "id", 4L, "fullname", "广东省广州市", "parent", Rows.ref("bd_admindivision", 1L));
        // Taxpayer 11 (org "100" in the calls below) is a general taxpayer registered in the
        // district; taxpayer 12 of org 200 is registered in the other city.
        Rows.save("tctb_tax_main", "id", 11L, "orgid", TemplateData.ORG_ID, "taxationsys", 1L, "taxpayertype", "ybnsr",
                "registeraddress", Rows.ref("bd_admindivision", 3L));
        Rows.save("tctb_tax_main", "id", 12L, "orgid", 200L, "taxationsys", 1L, "taxpayertype", "xgmnsr",
                "registeraddress", Rows.ref("bd_admindivision", 4L));
        // Both templates start 2024-01-01 and are not general, so each can be chosen only through
        // its condition.
        Rows.save("bdtaxr_template_main", "id", 501L, "number", "VAT2024-SZ", "type", Rows.ref("tpo_template_type", TemplateData.TYPE_ID),
                "startdate", date("2024-01-01"), "general", false, "conditionjson", IN_SHENZHEN, "createtime", date("2024-02-01"));
        Rows.save("bdtaxr_template_main", "id", 502L, "number", "VAT2024-ZERO", "type", Rows.ref("tpo_template_type", TemplateData.TYPE_ID),
                "startdate", date("2024-01-01"), "general", false, "conditionjson", ZERO_DECLARE, "createtime", date("2024-03-01"));
    }

    @Test
    public void choosesTheTemplateOfAnOrgAndPeriodByItsCondition() {
        // January 2024 lies after both start dates, so both templates are candidates; the December
        // 2023 period below lies before them and finds nothing.
        Date start = date("2024-01-01");
        Date end = date("2024-01-31");
        // the Shenzhen taxpayer gets the template of its registered city (its district is under it)
        assertEquals(501L, TemplateUtils.getTemplateObjectByConfig("10", "100", start, end).getLong("id"));
        // the Guangzhou one the general template; the zero-declaration template is never chosen here
        assertEquals(TemplateData.TEMPLATE_ID, TemplateUtils.getTemplateObjectByConfig("10", "200", start, end).getLong("id"));
        // Org 200 is not registered in Shenzhen yet still gets 502 here, so this lookup is
        // expected to return the zero-declaration template whatever the address.
        assertEquals(502L, TemplateUtils.getZeroDeclareTemplate("10", "200", start, end).getLong("id"));
        // none before the templates start
        assertNull(TemplateUtils.getTemplateObjectByConfig("10", "100", date("2023-12-01"), date("2023-12-31")));

        // the old templates (tpo_template_old): by condition, else the one without a condition
        Rows.save("tpo_template_old", "id", 801L, "type", "zzsybnsr", "startdate", start, "general", false,
                "conditionjson", GENERAL_TAXPAYER, "createtime", date("2024-01-02"));
        // Template 802 has an empty condition; org 200 is not a general taxpayer, so 801's
        // condition fails and the lookup falls back to 802.
        Rows.save("tpo_template_old", "id", 802L, "type", "zzsybnsr", "startdate", start, "general", false,
                "conditionjson", "", "createtime", date("2024-01-01"));
        assertEquals(801L, TemplateUtilsOld.getTemplateObjectByConfig("zzsybnsr", "100", start, end).getLong("id"));
        assertEquals(802L, TemplateUtilsOld.getTemplateObjectByConfig("zzsybnsr", "200", start, end).getLong("id"));
    }

    @Test
    public void mapsTheFieldsOfATemplateTypesEntities() {
        // Type "10" maps entity numbers to display names, and that map drives every field lookup
        // below.
        Map<String, String> entities = TemplateUtils.queryEntityByTypeId("10");
        assertEquals("附表", entities.get("tcvat_ybnsr_fb"));
        Map<String, EntityField> show = TemplateUtils.getAllEntityShow(entities);
        // Show keys join entity, row and field with "#", field ids join them with "_", and
        // getAllFieldToSave maps the "_" form back to the "#" form.
        EntityField amount = show.get("tcvat_ybnsr_fb#3#je");
        assertEquals("tcvat_ybnsr_fb_3_je", amount.getFieldId());
        assertEquals("3", amount.getEwblxh());
        assertEquals("第3行", amount.getEwblName());
        // The sbbid column is expected to be left out of the fields to show.
        assertFalse(show.containsKey("tcvat_ybnsr_fb#1#sbbid"));
        assertEquals("tcvat_nsrxx#1#bqybtse", TemplateUtils.getAllFieldToSave(entities).get("tcvat_nsrxx_1_bqybtse"));
        assertEquals("Decimal", TemplateUtils.getAllFieldTypeToShow(entities).get("tcvat_ybnsr_fb_2_je").getFieldType());
    }

    @Test
    public void deletesAReportAndFindsWhetherOneExists() {
        // Stores declaration 900 for org 100 in January 2024 with detail rows in tcvat_ybnsr_fb,
        // as the assertions below show.
        TemplateData.saveDeclaration();
        Date start = date("2024-01-01");
        Date end = date("2024-01-31");
        // A null period type matches the saved report and "month" finds it as id 900, while
        // "season" does not.
        assertTrue(TemplateUtils.queryReportExists("100", "10", start, end, null));
        assertFalse(TemplateUtils.queryReportExists("100", "10", start, end, "season"));
        assertEquals(900L, TemplateUtils.queryReportExistsId("100", "10", start, end, "month").getLong("id"));

        // This overload removes the main row as well as the detail rows.
        TemplateUtils.deleteReport(TemplateData.ORG_ID, "10", start, end, null);
        assertFalse(TemplateUtils.queryReportExists("100", "10", start, end, null));
        assertTrue(Store.rows("tcvat_ybnsr_fb").isEmpty());

        // kept main table: its tax due set to zero instead
        TemplateData.saveDeclaration();
        // Passing false keeps main row 900 and only zeroes its bqybtse; compareTo is used because
        // BigDecimal.equals also compares scale.
        TemplateUtils.deleteReport(false, TemplateData.ORG_ID, "10", start, end, null);
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.byId("tcvat_nsrxx", 900L).getBigDecimal("bqybtse")));
        assertTrue(Store.rows("tcvat_ybnsr_fb").isEmpty());
    }

    @Test
    public void formatsValuesForDisplayAndForSaving() {
        // Field metadata for the main table's tax due, which the formatters need to render the
        // value.
        EntityField amount = TemplateUtils.getAllEntityShow(Collections.singletonMap("tcvat_nsrxx", "")).get("tcvat_nsrxx#1#bqybtse");
        // 1234.5 is shown with a thousands separator and two decimals; before saving, 1234.499
        // rounds to 1234.50 with no separator.
        assertEquals("1,234.50", TemplateUtils.dataFormat("1234.5", amount));
        assertEquals("1234.50", TemplateUtils.dataFormatPreSave("1234.499", amount));
        // not a number: left as it is
        assertEquals("n/a", TemplateUtils.dataFormat("n/a", amount));
        // Groups the integer part by three and keeps the fraction as given, here a single 5.
        assertEquals("12,345,678.5", TemplateUtils.formatMicrometer("12345678.5"));
        // before saving a surcharge declaration: its tax due copied to the main table, the modify time stamped
        Map<String, String> data = new java.util.HashMap<>();
        data.put("tcvat_nsrxx#1#ewblxh", "1");
        data.put("tcvat_sb_fjsf#9#bqybse", "88.00");
        // The surcharge value of row 9 is copied to the main table's bqybtse key, and a modifytime
        // key is added, both in place in the same map.
        TemplateUtils.handleSpecialFieldValuePreSave("fjsf", data);
        assertEquals("88.00", data.get("tcvat_nsrxx#1#bqybtse"));
        assertTrue(data.containsKey("tcvat_nsrxx#1#modifytime"));
    }
}
