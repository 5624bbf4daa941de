/*
 * Tests the checks of a financial-report import. The checks cover the org and period, the
 * accounting standard behind the template, the template chosen for a period, and reports that
 * already exist. setUp saves a taxpayer org 100 and a non-taxpayer org 200. It fills every
 * registration field on org 100's tax main row, enables cwbb reporting for 100, and saves template
 * FR0003, valid from 2019. The org-and-period test then breaks one condition at a time, so each
 * refusal is checked by its message.
 */
package kd.taxc.bdtaxr.common.util.finance;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** The checks of a financial-report import. */
public class DeclareCheckFacilityTest {

    private DynamicObject template;
    private DynamicObject taxMain;

    @Before
    public void setUp() {
        Store.clear();
        // Both orgs have qysds enabled, and only 100 is a taxpayer.
        org(100L, "财报公司", "1", true, "qysds", "1");
        org(200L, "个体户", "1", false, "qysds", "1");
        DynamicObject small = save("tpo_tccit_bizdef_kjzz", "projectname", "小企业会计准则");
        DynamicObject area = save("bd_admindivision", "fullname", "中国北京市", "number", "110000");
        // 100's tax main row is the first saved, so get(0) is its row.
        taxMain = Store.rows("tctb_tax_main").get(0);
        // The small-enterprise standard pairs with template FR0003 in the accounting-standard
        // test.
        taxMain.set("accountingstandards", small);
        taxMain.set("newrule", "empty");
        taxMain.set("registertime", DateUtils.stringToDate("2020-01-01"));
        taxMain.set("registeraddress", area);
        taxMain.set("taxoffice", save("bd_taxoffice", "name", "北京税务"));
        taxMain.set("registertype", save("bd_registertype", "name", "有限责任公司"));
        taxMain.set("codeandname", save("bd_industry", "name", "制造业"));
        taxMain.set("actualaddress", "北京市海淀区");
        // Enables cwbb financial-report reporting for 100. The test later turns it off to trigger
        // its refusal.
        save("tcvvt_category_info", "org", ref("bos_org", 100L), "cwbb", true, "enable", "1");
        save("bos_devportal_bizapp", "id", "APP-TCVVT", "number", "tcvvt");
        // Template FR0003 starts on 2019-01-01, so the 2018 period is refused.
        template = save("bdtaxr_template_main", "number", "FR0003", "name", "小企业会计准则财务报表",
                "type", save("bdtaxr_template_type", "number", "FR0003"), "startdate", DateUtils.stringToDate("2019-01-01"));
    }

    /**
     * fail() throws AssertionError, which the catch does not take, so a check that passes fails
     * the test. A refusal must carry the given text.
     */
    private void refused(String org, String start, String end, String message) {
        try {
            DeclareCheckFacility.checkOrgAndDate(template, org, null, DateUtils.stringToDate(start), DateUtils.stringToDate(end));
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void orgAndPeriodChecks() {
        // Q1 2026 meets every rule and returns without an exception.
        DeclareCheckFacility.checkOrgAndDate(template, "100", null, DateUtils.stringToDate("2026-01-01"), DateUtils.stringToDate("2026-03-31"));
        refused("200", "2026-01-01", "2026-03-31", "非可用纳税主体");
        // January to February is two months, neither a month, a quarter nor a year.
        refused("100", "2026-01-01", "2026-02-28", "需为月度、季度或年度期间");
        refused("100", "2026-03-01", "2026-01-31", "税款所属期填写错误");
        refused("100", "2018-01-01", "2018-12-31", "不在模板有效期");
        // A full year is refused for the small-enterprise template.
        refused("100", "2025-01-01", "2025-12-31", "暂不支持小企业会计制度按年申报");
        // a monthly report inside the quarter overlaps it
        save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "FR0003", "taxlimit", "month",
                "skssqq", DateUtils.stringToDate("2026-02-01"), "skssqz", DateUtils.stringToDate("2026-02-28"), "templateid", template.getLong("id"));
        // The monthly February report lies inside Q1 and is refused as an overlap. April has no
        // overlap, so the later checks use it.
        refused("100", "2026-01-01", "2026-03-31", "不能存在交集");
        Store.rows("tcvvt_category_info").get(0).set("enable", "0");
        refused("100", "2026-04-01", "2026-04-30", "财务报表报送未启用");
        taxMain.set("actualaddress", null);
        // cwbb is enabled again so that the missing actualaddress is the only broken condition.
        Store.rows("tcvvt_category_info").get(0).set("enable", "1");
        refused("100", "2026-04-01", "2026-04-30", "纳税主体信息维护不完整");
    }

    @Test
    public void standardTemplateAndOtherReports() {
        // FR0003 matches the small-enterprise standard, and FR0001 does not.
        DeclareCheckFacility.checkAccountstandard("FR0003", 100L);
        try {
            DeclareCheckFacility.checkAccountstandard("FR0001", 100L);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("适用会计准则或会计制度"));
        }
        save("bdtaxr_template_main", "number", "FR0005", "name", "一般企业财务报表（新准则差异化）");
        // With the general standard and newrule "yes", FR0002 is accepted, and the Q1 template
        // type is expected to be FR0005.
        taxMain.set("accountingstandards", save("tpo_tccit_bizdef_kjzz", "projectname", "一般企业会计准则"));
        taxMain.set("newrule", "yes");
        DeclareCheckFacility.checkAccountstandard("FR0002", 100L);
        Date q1 = DateUtils.stringToDate("2026-01-01");
        Date q1end = DateUtils.stringToDate("2026-03-31");
        assertEquals("FR0005", DeclareCheckFacility.getTemplateType("100", q1, q1end).getString("number"));
        DynamicObject other = save("bdtaxr_template_main", "number", "FR0001", "name", "一般企业财务报表");
        // A Q1 report of org 100 under another template, FR0001, blocks an import with FR0003. The
        // message names the org, both dates and the other template's name.
        save("tcvat_nsrxx", "org", ref("bos_org", 100L), "type", "FR0001", "skssqq", q1, "skssqz", q1end, "templateid", other.getLong("id"));
        try {
            DeclareCheckFacility.queryExistsbb(100L, "财报公司", q1, q1end, template);
            fail();
        } catch (KDBizException e) {
            assertEquals("系统中已存在【财报公司】【2026-01-01】【2026-03-31】的【一般企业财务报表】财务报表。", e.getMessage());
        }
        // the same template's report of the period is no other report
        DeclareCheckFacility.queryExistsbb(100L, "财报公司", q1, q1end, other);
    }
}
