/*
 * Loads the formulas of template 9200 from the store, expands those of dynamic table dyn for each
 * of its rows, and splits references by type into maps. Q is keyed by the referenced cell with the
 * cells that use it, C by cell with its constant, R by rule, M by query hash, and CP and S by
 * referenced key.
 */
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.testdata.Rows;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class ParseFormulaServiceTest {

    /**
     * The template id is stored as the string "9200" while the service is built with 9200L.
     */
    static void formula(String key, String formula) {
        Rows.save(QueryFormulaService.FORMULA_ENTITY, "templateid", "9200", "formulakey", key, "formulatype", "1", "formula", formula);
    }

    @Test
    public void templateFormulasAreExpandedForDynamicRowsAndSortedByReferenceType() {
        Store.clear();
        String msql = "select sum(calctaxamount) from tcret_yhs_tax_account where org = ':orgid'";
        formula("dyn#1#amount", "{Q[dyn#1#qty]} * {Q[dyn#1#price]}");
        formula("dyn#1#seq", "seq()");
        formula("t#1#total", "sum({Q[dyn#amount]})");
        formula("t#1#a", "{Q[t#1#b]} + {P[income]}");
        formula("t#1#c", "{R[rule1]} + {C[5]}");
        formula("t#1#m", "{M[" + msql + "]}");
        formula("t#1#cp", "{CP[t#1#a]}");
        formula("t#1#s", "{S[t#2#a]}");
        DynamicRowModel dyn = new DynamicRowModel();
        // Start row 1 with two rows yields dyn#1 and dyn#2.
        dyn.setDynRowNo("dyn#1");
        dyn.setStartRow(1L);
        dyn.setRowList(Arrays.asList(new HashMap<>(), new HashMap<>()));

        ParseFormulaService service = new ParseFormulaService(9200L, Collections.singletonList(dyn));
        service.parse();

        assertEquals("{Q[dyn#2#qty]} * {Q[dyn#2#price]}", service.getFormulas().get("dyn#2#amount").getFormula());
        // seq() turns into a constant holding the row number.
        assertEquals("{C[2]}", service.getFormulas().get("dyn#2#seq").getFormula());
        // A row-less dyn#amount inside sum expands to one reference per row.
        assertTrue(service.getFormulas().get("t#1#total").getFormula().contains("sum({Q[dyn#1#amount]}, {Q[dyn#2#amount]})"));
        // Q maps run in reverse: the referenced cell points to the cells whose formulas use it.
        assertTrue(service.getQformulas().get("dyn#2#amount").containsKey("t#1#total"));
        assertTrue(service.getQformulas().get("t#1#b").containsKey("t#1#a"));
        assertEquals("5", service.getCformulas().get("t#1#c"));
        assertTrue(service.getRformulas().containsKey("rule1"));
        assertEquals(msql, service.getMformulas().get(StringUtil.hashFormulaStr(msql)));
        assertTrue(service.getCpformulas().containsKey("t#1#a"));
        assertTrue(service.getSformulas().containsKey("t#2#a"));
    }
}
