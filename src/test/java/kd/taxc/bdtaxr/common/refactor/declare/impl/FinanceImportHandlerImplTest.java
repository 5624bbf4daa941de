/*
 * Tests the import handler that the factory returns for template number FR0011. The balance sheet,
 * income and cash flow report dates must all be the same and written YYYY-MM-DD. An import with a
 * declare date sbrq is marked declared with declare type "0", and the template id cell must equal
 * the template row's id. refused passes only if validExcelData throws a KDBizException whose
 * message contains the given text.
 */
package kd.taxc.bdtaxr.common.refactor.declare.impl;

import static kd.taxc.bdtaxr.common.testdata.Rows.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.refactor.declare.ImportExcelHandler;
import kd.taxc.bdtaxr.common.refactor.declare.ImportHandlerFactory;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;

/** The financial statements' import rules (report dates of a bank template), and the default template check. */
public class FinanceImportHandlerImplTest {

    /**
     * Template row with id 11 and number FR0011; its id is what the template id cell is compared
     * with.
     */
    private final DynamicObject bank = row("bdtaxr_template_main", "id", 11L, "number", "FR0011");

    private static void refused(ImportExcelHandler handler, Map<String, String> excel, DynamicObject template, String message) {
        try {
            handler.validExcelData(excel, template);
            // Reached only when no exception is thrown, which fails the test.
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void reportDatesOfTheSheetsMustAgree() {
        ImportExcelHandler handler = ImportHandlerFactory.createHandler("FR0011");
        assertTrue(handler instanceof FinanceImportHandlerImpl);
        Map<String, String> excel = new HashMap<>();
        excel.put("资产负债表#3#5", "2026-03-31");
        excel.put("利润表#3#3", "2026-03-31");
        assertTrue(handler.validExcelData(excel, bank).getSuccess());
        // A cash flow date of 2026-04-01 against 2026-03-31 on the other sheets is refused as not
        // unique.
        excel.put("现金流量表#3#3", "2026-04-01");
        refused(handler, excel, bank, "报送日期不唯一");
        excel.put("现金流量表#3#3", "2026-03-31");
        excel.put("利润表#3#3", "2026-03-31");
        // With the other sheets removed, the only date is the slash form, so the format check
        // refuses it rather than the uniqueness check.
        excel.put("资产负债表#3#5", "2026/03/31");
        excel.remove("利润表#3#3");
        excel.remove("现金流量表#3#3");
        refused(handler, excel, bank, "YYYY-MM-DD");

        // an import with a declare date is taken as declared
        Map<String, String> result = new HashMap<>();
        // Keys read as sheet#row#field; a declare date in the result map is enough for declared
        // status.
        result.put("tcvat_nsrxx#1#sbrq", "2026-04-10");
        handler.initImportData(new ImportDataVo(), result);
        assertEquals("declared", result.get("tcvat_nsrxx#1#declarestatus"));
        assertEquals("0", result.get("tcvat_nsrxx#1#declaretype"));

        // a file exported from another template is refused
        excel.put(ImportExcelHandler.TEMPLATE_ID_CELL, "12");
        assertFalse(handler.validExcelType(excel, bank).getSuccess());
        excel.put(ImportExcelHandler.TEMPLATE_ID_CELL, "11");
        assertTrue(handler.validExcelType(excel, bank).getSuccess());
    }
}
