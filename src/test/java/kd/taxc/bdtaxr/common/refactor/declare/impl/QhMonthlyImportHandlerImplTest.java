/*
 * Tests the qhjtydbs import handler. The staff count at 千户集团月度报表#22#3 must be a positive integer,
 * and thousands separators are allowed. The reporting unit at #1#1 must match the taxpayer name of
 * an org that has the group report enabled and that the user may access. initImportData turns a
 * report month in the form YYYY年MM月 into the period start and end in the result map, and fills the
 * vo's org and start date. Both orgs are tax orgs, but only org 100 gets an enabled
 * tcvvt_category_info row with qhjt true.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import static kd.taxc.bdtaxr.common.testdata.Orgs.org;
import static kd.taxc.bdtaxr.common.testdata.Rows.ref;
import static kd.taxc.bdtaxr.common.testdata.Rows.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.host.Permissions;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.declare.ImportHandlerFactory;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/** The group monthly report's import rules (qhjtydbs), picked by the type's handler. */
public class QhMonthlyImportHandlerImplTest {

    private final ImportExcelHandler handler = ImportHandlerFactory.createHandler("qhjtydbs");

    @Before
    public void setUp() {
        Store.clear();
        org(100L, "千户甲", "1", true, "qysds", "1");
        org(200L, "未启用乙", "1", true, "qysds", "1");
        // Reporting units are matched by these taxpayer names.
        Store.rows("bastax_taxorg").get(0).set("taxpayer", "千户甲");
        Store.rows("bastax_taxorg").get(1).set("taxpayer", "未启用乙");
        save("tcvvt_category_info", "org", ref("bos_org", 100L), "qhjt", true, "enable", "1");
    }

    /**
     * Builds an excel map with just the staff count and reporting unit cells.
     */
    private static Map<String, String> sheet(String staff, String unit) {
        Map<String, String> excel = new HashMap<>();
        excel.put("千户集团月度报表#22#3", staff);
        excel.put("千户集团月度报表#1#1", unit);
        return excel;
    }

    /**
     * Passes a null template, since these checks read only the two cells.
     */
    private void refused(Map<String, String> excel, String message) {
        try {
            handler.validExcelData(excel, null);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void staffCountAndReportingUnitAreChecked() {
        assertTrue(handler instanceof QhMonthlyImportHandlerImpl);
        // "1,200" counts as a positive integer.
        assertTrue(handler.validExcelData(sheet("1,200", "千户甲"), null).getSuccess());
        // Zero and a fraction are both refused.
        refused(sheet("0", "千户甲"), "必须为“正整数”");
        refused(sheet("12.5", "千户甲"), "必须为“正整数”");
        // a taxpayer without the group report enabled, and an unknown one
        refused(sheet("12", "未启用乙"), "填报单位不存在或不可用");
        refused(sheet("12", "无此单位"), "填报单位不存在或不可用");
    }

    @Test
    public void userWithoutAnyPermittedOrgCannotImportForATaxpayer() {
        // Granting an empty org list makes even the enabled unit refused; finally restores
        // permissions for the other tests.
        Permissions.grant(RequestContext.get().getCurrUserId(), Collections.emptyList());
        try {
            refused(sheet("12", "千户甲"), "填报单位不存在或不可用");
        } finally {
            Permissions.clear();
        }
    }

    @Test
    public void periodIsTheReportMonth() {
        Map<String, String> result = new HashMap<>();
        // "2026年02月" gives 2026-02-01 to 2026-02-28, the last day of February 2026.
        result.put("tcvvt_monthly_other#1#reportdate", "2026年02月");
        // The org id is read from tcvat_nsrxx#1#org into the vo.
        result.put("tcvat_nsrxx#1#org", "100");
        ImportDataVo vo = new ImportDataVo();
        handler.initImportData(vo, result);
        assertEquals("2026-02-01", result.get("tcvat_nsrxx#1#skssqq"));
        assertEquals("2026-02-28", result.get("tcvat_nsrxx#1#skssqz"));
        assertEquals("100", vo.getOrgId());
        assertEquals(DateUtils.stringToDate("2026-02-01"), vo.getStartDate());
        // "2026-02" does not follow the YYYY年MM月 form and is refused.
        result.put("tcvvt_monthly_other#1#reportdate", "2026-02");
        try {
            handler.initImportData(vo, result);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("合法日期格式 xxxx年xx月"));
        }
    }
}
