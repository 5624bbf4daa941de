/*
 * Checks that ImportReportCalService.cal fills in the cells an import left empty by evaluating
 * template 9001's stored formulas. It writes the results into the imported map in place. The test
 * also pins the cases that must stay untouched: cells the import already filled, formulas of
 * another type, and formulas of another template.
 */
package kd.taxc.bdtaxr.common.cal.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.testdata.Rows;

public class ImportReportCalServiceTest {

    static void formula(String templateId, String key, String type, String formula) {
        // Saves one formula row: template id, target cell key as entity#row#field, formula type,
        // and expression.
        Rows.save(QueryFormulaService.FORMULA_ENTITY, "templateid", templateId, "formulakey", key, "formulatype", type, "formula", formula);
    }

    @Test
    public void cellsTheImportLeftEmptyAreCalculated() {
        Store.clear();
        formula("9001", "tcvat_nsrxx#1#bqybtse", "1", "{Q[tcvat_ybnsr_zb#1#bqybtse]} + {Q[tcvat_ybnsr_zb#3#bqybtse]}");
        formula("9001", "tctb_declare_entry#1#bqdybtse", "4", "{Q[tcvat_ybnsr_zb#1#bqybtse]}");
        formula("9001", "tcvat_ybnsr_zb#1#cswhjssbqybtse", "1", "{P[deadline]}");
        formula("9001", "tcvat_ybnsr_zb#1#jyffjbqybtsfe", "2", "{Q[tcvat_ybnsr_zb#1#bqybtse]} > 0");
        formula("9002", "tctb_declare_entry#2#bqdybtse", "1", "1");

        Map<String, String> imported = new HashMap<>();
        imported.put("tcvat_ybnsr_zb#1#bqybtse", "100");
        imported.put("tcvat_ybnsr_zb#3#bqybtse", "20.5");
        imported.put("tctb_declare_entry#1#bqdybtse", "5");
        // The map passed in is both the input and the output.
        ImportReportCalService.cal(9001L, "zzsybnsr", "100", "2024-01-01", "2024-01-31", imported, new HashMap<>());

        // Sum of the two imported cells: 100 + 20.5 = 120.5.
        assertEquals("120.5", imported.get("tcvat_nsrxx#1#bqybtse"));
        // Keeps the imported "5" even though its type "4" formula would give 100.
        assertEquals("5", imported.get("tctb_declare_entry#1#bqdybtse"));
        // The {P[deadline]} parameter resolves to "aysb" for this request.
        assertEquals("aysb", imported.get("tcvat_ybnsr_zb#1#cswhjssbqybtse"));
        // check formulas and other templates' formulas are not calculated
        assertFalse(imported.containsKey("tcvat_ybnsr_zb#1#jyffjbqybtsfe"));
        assertFalse(imported.containsKey("tctb_declare_entry#2#bqdybtse"));
    }
}
