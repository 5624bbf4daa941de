/*
 * Evaluates check formulas against supplied data and parameters. calculate returns "1" when
 * CalculateService.check accepts the parsed formula and "0" otherwise, and never writes to data.
 * Each cal variant and calCheckFormulas gathers every failing formula into a map with jump, title,
 * content and items; calCheckFormulas also adds level. The content text is rendered by replacing
 * the cell references in each embedded expression with their values, evaluating that expression,
 * and splicing the result back into the message.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * @Description 处理检查公式
 */
public class CheckFormulaContext extends AbstractContext{

    /**
     * allEntityFieldByType is not set here, so this variant keeps whatever field map the context
     * already held.
     */
    @Deprecated
    public List<Map<String, String>> cal(Map<String, String> data, Map param, List<FormulaVo> formulas) {
        this.data = data;
        this.param = param;
        this.variableKey = new HashMap<>();
        List<Map<String, String>> list = new ArrayList<>();
        for (FormulaVo formula : formulas) {
            String result = calculate(formula);
            if ("0".equals(result)) {
                Map<String, String> map = new HashMap<>();
                map.put("jump", formula.getFormulaKey());
                map.put("title", formula.getTitle());
                map.put("content", calculateContent(formula.getContent()));
                map.put("items", formula.getFormulaKey());
                list.add(map);
            }
        }
        return list;
    }

    public List<Map<String, String>> cal(Map<String, String> data, Map param, List<FormulaVo> formulas,Map<String, EntityField> typeMap) {
        this.data = data;
        this.param = param;
        this.variableKey = new HashMap<>();
        this.allEntityFieldByType = typeMap;
        List<Map<String, String>> list = new ArrayList<>();
        for (FormulaVo formula : formulas) {
            String result = calculate(formula);
            // Only failing formulas, those returning "0", produce an entry; jump and items both
            // carry the formula key.
            if ("0".equals(result)) {
                Map<String, String> map = new HashMap<>();
                map.put("jump", formula.getFormulaKey());
                map.put("title", formula.getTitle());
                map.put("content", calculateContent(formula.getContent()));
                map.put("items", formula.getFormulaKey());
                list.add(map);
            }
        }
        return list;
    }

    public List<Map<String, String>> calCheckFormulas(Map<String, String> data, Map param, Map<String, List<FormulaVo>> formulas,Map<String, EntityField> typeMap) {
        this.data = data;
        this.param = param;
        this.variableKey = new HashMap<>();
        this.allEntityFieldByType = typeMap;
        List<Map<String, String>> list = new ArrayList<>();
        // The lists are visited in the iteration order of formulas.values(), and every formula in
        // every list is checked.
        for (List<FormulaVo> listValue : formulas.values()){
            for (FormulaVo formula : listValue) {
                String result = calculate(formula);
                if ("0".equals(result)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("jump", formula.getFormulaKey());
                    map.put("title", formula.getTitle());
                    map.put("content", multiCalculateContent(formula));
                    map.put("items", formula.getFormulaKey());
                    map.put("level",formula.getChecktype());
                    list.add(map);
                }
            }
        }

        return list;
    }

    /**
     * For each expression segment, references with a resolved value are substituted and those
     * returning null are left as they are. The remaining "{F[" and "]}" markers are then stripped,
     * and the evaluated segment replaces the first occurrence of the original segment in content.
     */
    private String calculateContent(String content) {
        List<String> contentList = ParseUtils.parseformulaContent(content);
        for (String formula : contentList) {
            String temp = formula;
            List<String> list = ParseUtils.parseformula(formula);
            for (String f : list) {
                Map<String, String> map = ParseUtils.parseFormulaZKH(f);
                String value = getValue(map, null);
                if (value == null) {
                    continue;
                }
                temp = temp.replace(f, value);
            }
           temp= temp.replace("{F[", "").replace("]}", "");
             content = replaceFirst(formula, content, temp);
        }
        return content;
    }

    private String multiCalculateContent(FormulaVo formulaVo) {
        String content = formulaVo.getContent();
        // This applies only to keys with exactly three '#' segments and a numeric middle one. For
        // key "t#2#f", every "t#" in the content becomes "t#2#", so "t#a" reads "t#2#a"; the first
        // segment is used as a regex pattern.
        if ( formulaVo.getFormulaKey().split("#").length == 3 ){//一行多表头批量校验的 要特殊处理
            boolean isDyn = true;
            try{
                Integer.parseInt( formulaVo.getFormulaKey().split("#")[1] );
            }catch (Exception e){
                isDyn = false;
            }
            if ( isDyn ) {
                content = content.replaceAll( formulaVo.getFormulaKey().split("#")[0] + "#",
                        formulaVo.getFormulaKey().split("#")[0] + "#" + formulaVo.getFormulaKey().split("#")[1] + "#" );
            }
        }

        List<String> contentList = ParseUtils.parseformulaContent(content);
        for (String formula : contentList) {
            String temp = formula;
            List<String> list = ParseUtils.parseformula(formula);
            for (String f : list) {
                Map<String, String> map = ParseUtils.parseFormulaZKH(f);
                String value = getValue(map, null);
                if (value == null) {
                    continue;
                }
                temp = temp.replace(f, value);
            }
            temp= temp.replace("{F[", "").replace("]}", "");
            content = replaceFirst(formula, content, temp);
        }
        return content;
    }


    /**
     * formula must occur in content: if indexOf returns -1, substring(0, -1) throws
     * StringIndexOutOfBoundsException. Only the first occurrence is replaced, by the evaluated
     * temp.
     */
    private String replaceFirst(String formula, String content, String temp) {
        int index = content.indexOf(formula);
        int end = index + formula.length();
        StringBuilder sb = new StringBuilder();
        return sb.append(content.substring(0, index)).append(CalculateService.calculate(temp)).append(content.substring(end)).toString();
    }

    @Override
    public String calculate(FormulaVo formulaVo) {
        // The parsed expression goes to CalculateService.check together with the formula key, and
        // the boolean result is mapped to "1" or "0".
        String ret = parse(formulaVo);
        if (CalculateService.check(ret, formulaVo.getFormulaKey())) {
            return "1";
        }
        return "0";
    }

    @Override
    public String getValue(Map<String, String> map, FormulaVo formulaVo) {
        return super.getValue(map, formulaVo);
    }
}
