/*
 * Evaluates check formulas grouped by table t and turns each failing one into an error map. pass
 * holds (130 <= 1000). fail needs 90 >= 130 - 30 = 100 and does not, so it alone reports its
 * title, its content with each F[...] computed, its checktype as level and its own key as jump.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class CheckFormulaContextTest {

    @Test
    public void failingChecksGiveTitleFilledContentAndLevel() {
        FormulaVo pass = CalFormulaContextTest.formula("t#1#tax", "{Q[t#1#tax]} <= {Q[t#1#sales]}");
        FormulaVo fail = CalFormulaContextTest.formula("t#1#payable", "{Q[t#1#payable]} >= {Q[t#1#tax]} - {Q[t#1#input]}");
        fail.setTitle("应纳税额不足");
        // 一行多表头校验：内容中的key不带行号，按公式key的行补齐
        fail.setContent("应纳税额{F[{Q[t#payable]}]}小于销项减进项{F[{Q[t#tax]}-{Q[t#input]}]}");
        fail.setChecktype("2");
        Map<String, String> data = new HashMap<>();
        data.put("t#1#sales", "1000");
        data.put("t#1#tax", "130");
        data.put("t#1#input", "30");
        data.put("t#1#payable", "90");

        List<Map<String, String>> errors = new CheckFormulaContext().calCheckFormulas(data, new HashMap<>(),
                Collections.singletonMap("t", Arrays.asList(pass, fail)), new HashMap<>());

        assertEquals(1, errors.size());
        Map<String, String> error = errors.get(0);
        assertEquals("应纳税额不足", error.get("title"));
        // The row-less t#payable in the content is read as t#1#payable from the key's row, giving
        // 90 and 130 - 30 = 100.
        assertEquals("应纳税额90小于销项减进项100", error.get("content"));
        assertEquals("2", error.get("level"));
        assertEquals("t#1#payable", error.get("jump"));
    }
}
