/*
 * Tests CalFormulaContext on small formula sets: a full calculation, recalculation of dependants
 * after an input changes, linkage calculation of chosen keys, rule values kept per declaration,
 * broken and circular formulas, and preview. The formulas show each reference form resolving: Q
 * for another cell, P for a request param, &(...) for a business param, C for a constant, R for a
 * rule result, and M for a query whose text is looked up by its hash. Decimal cells are formatted
 * to the scale set in the metadata map.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.MsqlQueryServiceTest;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class CalFormulaContextTest {

    static FormulaVo formula(String key, String formula) {
        FormulaVo vo = new FormulaVo();
        vo.setFormulaKey(key);
        vo.setFormulaType("1");
        vo.setFormula(formula);
        return vo;
    }

    /**
     * From income 1000 and input 30: sales is 1000, tax is 1000 * 0.13 = 130, payable is 130 - 30
     * = 100 since 130 > 30, and surtax is round(100 * 0.07, 2) = 7.
     */
    static Map<String, FormulaVo> vatFormulas() {
        Map<String, FormulaVo> formulas = new HashMap<>();
        formulas.put("t#1#sales", formula("t#1#sales", "{P[income]}"));
        formulas.put("t#1#tax", formula("t#1#tax", "{Q[t#1#sales]} * 0.13"));
        formulas.put("t#1#payable", formula("t#1#payable", "if({Q[t#1#tax]} > {Q[t#1#input]}, {Q[t#1#tax]} - {Q[t#1#input]}, 0)"));
        formulas.put("t#1#surtax", formula("t#1#surtax", "round({Q[t#1#payable]} * &(cswhjssrate), 2)"));
        formulas.put("tcret_ccxws_zb_hb#1#taxtype", formula("tcret_ccxws_zb_hb#1#taxtype", "{C[01]}"));
        return formulas;
    }

    static FormulaCalVo calVo() {
        FormulaCalVo vo = new FormulaCalVo();
        vo.setTemplateId(9001L);
        Map<String, Object> param = new HashMap<>();
        param.put("income", "1000");
        vo.setParamMap(param);
        vo.setBusinessParam(Collections.singletonMap("cswhjssrate", "0.07"));
        Map<String, EntityField> types = new HashMap<>();
        // Only these three keys get Decimal scale 2, so they print as 130.00 while sales stays
        // 1000.
        for (String key : new String[]{"t#1#tax", "t#1#payable", "t#1#surtax"}) {
            EntityField field = new EntityField();
            field.setFieldType("Decimal");
            field.setScale(2);
            types.put(key, field);
        }
        vo.setMetaTypeMap(types);
        return vo;
    }

    @Test
    public void initCalFillsEveryCellInDependencyOrder() {
        MsqlQueryServiceTest.saveTaxAccounts();
        // ':orgid' is filled from the param map, where orgid is 100000 below; the expected 700
        // rests on the rows saveTaxAccounts stores.
        String msql = "select sum(calctaxamount) from tcret_yhs_tax_account where org = ':orgid'";
        Map<String, FormulaVo> formulas = vatFormulas();
        formulas.put("t#1#stamp", formula("t#1#stamp", "{M[" + msql + "]}"));
        FormulaCalVo vo = calVo();
        vo.getParamMap().put("orgid", "100000");
        Map<String, String> data = new ConcurrentHashMap<>();
        data.put("t#1#input", "30");
        // The arguments run: calculation context, cell data, formulas, rule values, then query
        // texts keyed by hashFormulaStr.
        Map<String, String> result = new CalFormulaContext().initCal(vo, data, formulas, new HashMap<>(),
                Collections.singletonMap(StringUtil.hashFormulaStr(msql), msql));
        assertEquals("700", result.get("t#1#stamp"));
        assertEquals("1000", result.get("t#1#sales"));
        assertEquals("130.00", result.get("t#1#tax"));
        assertEquals("100.00", result.get("t#1#payable"));
        assertEquals("7.00", result.get("t#1#surtax"));
        assertEquals("01", result.get("tcret_ccxws_zb_hb#1#taxtype"));
    }

    @Test
    public void calRecalculatesDependantsAndLinkageCalTheGivenKeys() {
        Map<String, FormulaVo> formulas = vatFormulas();
        Map<String, String> data = new ConcurrentHashMap<>();
        data.put("t#1#input", "30");
        new CalFormulaContext().initCal(calVo(), data, formulas, new HashMap<>(), new HashMap<>());

        data.put("t#1#input", "50");
        Map<String, Map<String, String>> dependants = new HashMap<>();
        // The dependants map sends each changed key to the keys that use it, so input leads to
        // payable and payable to surtax: 130 - 50 = 80.00, then round(80 * 0.07, 2) = 5.60.
        dependants.put("t#1#input", Collections.singletonMap("t#1#payable", "t#1#payable"));
        dependants.put("t#1#payable", Collections.singletonMap("t#1#surtax", "t#1#surtax"));
        new CalFormulaContext().cal(data, calVo(), formulas, dependants, new HashMap<>(), "t#1#input");
        assertEquals("80.00", data.get("t#1#payable"));
        assertEquals("5.60", data.get("t#1#surtax"));

        data.put("t#1#payable", "200");
        // linkageCal recomputes only the given keys from current data: surtax from payable 200 is
        // 14.00, and tax keeps the 130.00 from initCal.
        Map<String, String> keys = new HashMap<>(Collections.singletonMap("t#1#surtax", "t#1#surtax"));
        new CalFormulaContext().linkageCal(keys, data, calVo(), formulas, new HashMap<>());
        assertEquals("14.00", data.get("t#1#surtax"));
        assertEquals("130.00", data.get("t#1#tax"));
    }

    @Test
    public void linkageCalTakesTheGivenRuleValuesWhenNoneAreCached() {
        // Template 9002 has nothing cached, so the rule value passed in, r1 = 5, gives 6.
        FormulaCalVo vo = calVo();
        vo.setTemplateId(9002L);
        Map<String, String> data = new ConcurrentHashMap<>();
        new CalFormulaContext().linkageCal(new HashMap<>(Collections.singletonMap("t#1#rule", "t#1#rule")), data, vo,
                Collections.singletonMap("t#1#rule", formula("t#1#rule", "{R[r1]} + 1")), Collections.singletonMap("r1", "5"));
        assertEquals("6", data.get("t#1#rule"));
    }

    @Test
    public void ruleValuesOfOneDeclarationStayOutOfAnotherOrgsLinkage() {
        Map<String, FormulaVo> formulas = Collections.singletonMap("t#1#rule", formula("t#1#rule", "{R[r1]} + 1"));
        FormulaCalVo org100 = calVo();
        org100.setTemplateId(9003L);
        org100.getParamMap().put("orgid", "100");
        FormulaCalVo org200 = calVo();
        org200.setTemplateId(9003L);
        org200.getParamMap().put("orgid", "200");
        // Same template, two orgs: org 100 caches r1 = 5 and org 200 caches 7, so the later call
        // must not replace the first.
        new CalFormulaContext().initCal(org100, new ConcurrentHashMap<>(), formulas, Collections.singletonMap("r1", "5"), new HashMap<>());
        new CalFormulaContext().initCal(org200, new ConcurrentHashMap<>(), formulas, Collections.singletonMap("r1", "7"), new HashMap<>());
        Map<String, String> data = new ConcurrentHashMap<>();
        // The passed rule map is empty, so the 6 can only come from org 100's cached 5.
        new CalFormulaContext().linkageCal(new HashMap<>(Collections.singletonMap("t#1#rule", "t#1#rule")), data, org100, formulas, new HashMap<>());
        assertEquals("6", data.get("t#1#rule"));
    }

    @Test
    public void brokenAndCircularFormulasGiveDefaultsAndErrors() {
        Map<String, FormulaVo> formulas = new java.util.LinkedHashMap<>();
        formulas.put("t#1#bad", formula("t#1#bad", "{Q[t#1#x]} +"));
        formulas.put("t#1#x", formula("t#1#x", "{Q[t#1#y]} + 1"));
        formulas.put("t#1#y", formula("t#1#y", "{Q[t#1#x]} + 1"));
        CalFormulaContext context = new CalFormulaContext();
        // Working out x needs y, and y meets x while x is still being worked out, so y = 0 + 1 = 1
        // and x = 1 + 1 = 2. The incomplete bad formula gives 0 and an error entry keyed by its
        // cell.
        Map<String, String> data = context.calcUnknownKeys(new ConcurrentHashMap<>(), new HashMap<>(), formulas, new HashMap<>());
        assertEquals("0", data.get("t#1#bad"));
        assertTrue(context.getErrorInfo().containsKey("t#1#bad"));
        // a circular reference stops at the cell being calculated, which counts as empty
        assertEquals("2", data.get("t#1#x"));
        assertEquals("1", data.get("t#1#y"));
    }

    @Test
    public void previewFormulaGivesValueAndLogs() {
        // round(10 / 3, 2) = 3.33, plus the constant 5, gives 8.33; the logs record each
        // reference's value.
        Map<String, Object> preview = new CalFormulaContext().previewFormula("round(10 / 3, 2) + {C[5]}");
        assertEquals(Boolean.TRUE, preview.get("success"));
        assertEquals("8.33", preview.get("data"));
        assertTrue(((List<?>) preview.get("logs")).contains("{C[5]} = 5"));

        // A trailing operator cannot be parsed, so success is false and the logs are not empty.
        Map<String, Object> broken = new CalFormulaContext().previewFormula("{C[5]} +");
        assertEquals(Boolean.FALSE, broken.get("success"));
        assertFalse(((List<?>) broken.get("logs")).isEmpty());
    }
}
