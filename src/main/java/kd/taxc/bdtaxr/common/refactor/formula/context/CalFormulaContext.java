/*
 * Evaluates tax formulas and writes each result into a shared value map (`data`), keyed by formula
 * key. Every public entry point first resets the inherited state: formulas, data, param,
 * businessParam, ruleValues, variableKey, allEntityFieldByType, calType and tmpId. `calculate`
 * then parses one formula with the inherited `parse` and hands it to `CalculateService`. Because
 * all this state lives in instance fields, each entry point overwrites what the previous call set,
 * so calls on one instance must not overlap. `previewFormula` evaluates a single formula string
 * and collects log lines, and `main` is a standalone string-substitution demo.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 处理计算公式
 */
public class CalFormulaContext extends AbstractContext {
    /**
     * One static logger shared by all instances; it records timings and dropped parameters.
     */
    private static Log logger = LogFactory.getLog(CalFormulaContext.class);

    /**
     * Full initialisation run with calType 0: it copies parameters, caches the rule formulas, then
     * submits M formulas and then all other '#'-keyed formulas to the thread pool, and returns the
     * same data map object it received.
     */
    public Map<String, String> initCal(FormulaCalVo formulaCalVo, Map<String, String> data, Map<String, FormulaVo> formulas, Map<String, String> rformulas, Map<String,String> mFormulasMap) {
        this.formulas = formulas;//所有的公式
        this.data = data;
        Map<String, Object> paramMap = formulaCalVo.getParamMap();
        // The map is pre-sized to the source size, and putMap filters entries first because
        // ConcurrentHashMap rejects null keys and values.
        this.param = new ConcurrentHashMap<>(paramMap.size());
        putMap(this.param, paramMap);
        this.businessParam = formulaCalVo.getBusinessParam();
        this.allCellFormat = formulaCalVo.getAllCellFormat();
        this.allEntityFieldByType = new HashMap<>();
        this.variableKey = new HashMap<>();
        this.ruleValues = rformulas;
        tmpId = formulaCalVo.getTemplateId();
        calType = 0;
        // Metadata is merged into the fresh map created just above, so later writes do not touch
        // the caller's metaTypeMap.
        if(!CollectionUtils.isEmpty(formulaCalVo.getMetaTypeMap())){
            allEntityFieldByType.putAll(formulaCalVo.getMetaTypeMap());
        }
        // Storing the rule formulas here lets later cal or linkageCal calls for the same
        // FormulaCalVo find them through CacheUtils.getRuleFormulas.
        CacheUtils.setRuleFormulas(formulaCalVo, rformulas);
        // 多线程计算公式，公式拆分成N批次，每个线程执行一批次公式
        List<FormulaVo> formulaList = new ArrayList<>();
        List<FormulaVo> firstList = new ArrayList<>();
        List<FormulaVo> secondList = new ArrayList<>();
        long time = System.currentTimeMillis();
        //先执行M公式
        MexcuteTask task = new MexcuteTask(mFormulasMap,this);
        ThreadPoolsService.getInstance().submit(task);
        logger.info("计算公式耗时:M公式执行时间--mFormulas--"+(System.currentTimeMillis() - time));
        // Only keys containing '#' are scheduled. For a key like "tcret_ccxws_zb_hb#x#taxtype",
        // ary[0] and ary[2] match, so it goes to firstList; a key like "a#b" fails on ary[0] and
        // goes to secondList.
        for(Map.Entry<String,FormulaVo> formula : formulas.entrySet()) {
            if (formula.getKey().contains("#")) {
                String[] ary = formula.getKey().split("#");
                if("tcret_ccxws_zb_hb".equals(ary[0]) && "taxtype".equals(ary[2]) ){
                    firstList.add(formula.getValue());
                }else{
                    secondList.add(formula.getValue());
                }
            }
        }
        // firstList is placed ahead of secondList, and each keeps the iteration order of formulas.
        formulaList.addAll(firstList);
        formulaList.addAll(secondList);
        long time1 = System.currentTimeMillis();
        // The task gets this context, so its results land in this.data and use the parameters set
        // above.
        CalculateTask calculateTask = new CalculateTask(formulaList, this);
        ThreadPoolsService.getInstance().submit(calculateTask);
        logger.info("计算公式耗时:多线程执行计算公式：{} ms",System.currentTimeMillis() - time1);
        logger.info("计算公式耗时:所有公式执行时间--all--"+(System.currentTimeMillis() - time));
        return this.data;
    }

    /**
     * Copies only entries with a non-empty key and a non-null value; every other entry is logged
     * and left out of targetMap.
     */
    private void putMap( Map<String, Object> targetMap ,Map<String, Object> sourceMap) {
        for(Map.Entry<String, Object> entry : sourceMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!StringUtil.isEmpty(key) && (value != null)) {
                targetMap.put(key, value);
            } else {
                // 参数为空的数据剔除
                logger.info("参数为空的数据剔除：key={},value={}", key,value);
            }
        }
    }

    /**
     * 计算全量公式，不关注计算结果
     */
    public Map<String, String> calcUnknownKeys(Map<String, String> data, Map<String, Object> param, Map<String, FormulaVo> formulas, Map<String, EntityField> typeMap) {
        // The caller's param and typeMap are used by reference, and ruleValues, businessParam and
        // allCellFormat keep whatever an earlier call set.
        this.formulas = formulas;//所有的公式
        this.data = data;
        this.param = param;
        this.allEntityFieldByType = typeMap;
        this.variableKey = new HashMap<>();
        // 循环所有公式进行计算
        for(Map.Entry<String,FormulaVo> formula : formulas.entrySet()) {
            // Only keys whose value is null are computed; a key already holding any value, even an
            // empty string, is skipped.
            if(data.get(formula.getKey()) == null) {
                calculate(formula.getValue());
            }
        }
        return this.data;
    }

    /**
     * 计算简单公式
     * @param data 指标公式值集合
     * @param formulaCalVo 业务数据集
     * @param formulas 指标公式集合
     * @param rformulaMap 规则公式集合
     * @return
     */
    public Map<String, String> cal(Map<String, String> data,
                                   FormulaCalVo formulaCalVo,
                                   Map<String, FormulaVo> formulas,
                                   Map<String, Map<String, String>> classformula,
                                   Map<String, String> rformulaMap,
                                   String... key ) {
        // Simple calculation with calType 1; unlike initCal, param is taken by reference from
        // formulaCalVo instead of being copied.
        this.data = data;
        this.param = formulaCalVo.getParamMap();
        this.businessParam = formulaCalVo.getBusinessParam();
        this.formulas = formulas;
        this.allCellFormat = formulaCalVo.getAllCellFormat();
        // LinkedHashMap keeps dependents in discovery order, and calVariableFormulaKey evaluates
        // them in that order.
        this.variableKey = new LinkedHashMap<>();
        tmpId = formulaCalVo.getTemplateId();
        this.allEntityFieldByType = new HashMap<>();
        calType = 1;
        /*已通过其他模板初始化数据走这里*/
        Map<String, String> ruleFormulasMap = CacheUtils.getRuleFormulas(formulaCalVo);
        if(CollectionUtils.isEmpty(ruleFormulasMap)){
            CacheUtils.setRuleFormulas(formulaCalVo, rformulaMap);
            ruleFormulasMap = rformulaMap;
        }
        if(!CollectionUtils.isEmpty(formulaCalVo.getMetaTypeMap())){
            allEntityFieldByType.putAll(formulaCalVo.getMetaTypeMap());
        }
        this.ruleValues = ruleFormulasMap;
        // Each requested key only collects its dependents into variableKey; the requested keys
        // themselves are added only if they appear as another key's dependent.
        for (String k : key) {
            calValues(classformula, formulas, k);
        }
        // Evaluation runs once after collection, so a formula reached from several keys is
        // computed once, at its first-discovered position.
        calVariableFormulaKey(formulas);
        return this.data;
    }


    /**
     * 联动公式计算
     * @param data 指标公式值集合
     * @param formulaCalVo 业务数据集
     * @param formulas 指标公式集合
     * @param rformulaMap 规则公式集合
     * @param key 计算指标key
     * @return
     */
    public Map<String, String> linkageCal(Map<String, String> variableKeys, Map<String, String> data,
                                          FormulaCalVo formulaCalVo,
                                          Map<String, FormulaVo> formulas,
                                          Map<String, String> rformulaMap,
                                          String... key ) {
        // Linkage calculation: the caller's variableKeys becomes this.variableKey, and each of its
        // keys that has a FormulaVo is recomputed.
        this.data = data;
        this.param = formulaCalVo.getParamMap();
        this.businessParam = formulaCalVo.getBusinessParam();
        this.formulas = formulas;
        this.allCellFormat = formulaCalVo.getAllCellFormat();
        this.variableKey = variableKeys;
        tmpId = formulaCalVo.getTemplateId();
        this.allEntityFieldByType = new HashMap<>();
        calType = 1;
        /*已通过其他模板初始化数据走这里*/
        Map<String, String> ruleFormulasMap = CacheUtils.getRuleFormulas(formulaCalVo);
        if(CollectionUtils.isEmpty(ruleFormulasMap)){
            CacheUtils.setRuleFormulas(formulaCalVo, rformulaMap);
            ruleFormulasMap = rformulaMap;
        }
        this.ruleValues = ruleFormulasMap;
        if(!CollectionUtils.isEmpty(formulaCalVo.getMetaTypeMap())){
            allEntityFieldByType.putAll(formulaCalVo.getMetaTypeMap());
        }
        // Iterating a HashSet copy means the order is unspecified, and keys added to variableKeys
        // during calculation are not visited in this pass.
        Set<String> set = new HashSet<>(variableKeys.keySet());
        for(String k:set){
            FormulaVo f = formulas.get(k);
            if(null != f){
                calculate(f);
            }
        }
        return this.data;
    }

    /**
     * Same flow as calculate but substitutes with parseNew; it returns null and writes nothing
     * when the formula key is blank.
     */
    public String calculateNew(FormulaVo formulaVo) {
        if (StringUtils.isNotBlank(formulaVo.getFormulaKey())) {
            long l = System.currentTimeMillis();
            String f = parseNew(formulaVo);
            long l1 = System.currentTimeMillis();
            // Timing lines are logged only when a step exceeds 5 ms.
            if(l1 - l > 5) {
                logger.info("2执行CalFormulaContext.calculate ,formulaKey={},替换后的formula={},cost:{}ms", formulaVo.getFormulaKey(), f,l1-l);
            }
            // If the stored metadata is already an EntityField it is cast; otherwise, for example
            // for a JSON map taken from metaTypeMap, it is converted by a fastjson round trip.
            String value = CalculateService.calculate(f, formulaVo.getFormulaType(),
                    allEntityFieldByType.get(formulaVo.getFormulaKey()) instanceof EntityField?(EntityField) allEntityFieldByType.get(formulaVo.getFormulaKey()):JSONObject.parseObject(JSON.toJSONString(allEntityFieldByType.get(formulaVo.getFormulaKey())), EntityField.class),
                    formulaVo.getFormulaKey(), true, errorInfo);
            if(System.currentTimeMillis() - l1 > 5) {
                logger.info("3执行CalFormulaContext.calculate ,formulaKey={},最终公式的值value={},cost:{}ms", formulaVo.getFormulaKey(), value,System.currentTimeMillis()-l1);
            }
            // The result is stored under the formula key and then read back from data, so the
            // returned value is whatever data now holds.
            data.put(formulaVo.getFormulaKey(), value);
            if(System.currentTimeMillis() - l> 5) {
                logger.info("4执行CalFormulaContext.calculate ,formulaKey={},#calculate cost:{}ms", formulaVo.getFormulaKey(),System.currentTimeMillis()-l);
            }
            return data.get(formulaVo.getFormulaKey());
        }
        return null;
    }

    /**
     * Depth-first walk over classformula. With A mapping to {B, C}, B mapping to {D}, and A's map
     * iterated as B then C, key A records B, D, C in that order.
     */
    private void calValues(Map<String, Map<String, String>> classformula, Map<String, FormulaVo> formulas, String key) {
        Map<String, String> calFormula = classformula.get(key);
        // A key whose own dependency map lists itself is not walked at all.
        if(null != calFormula
                && calFormula.get(key) != null){//如果该公式含有自身无限递归
            return;
        }
        if(null != calFormula && calFormula.size()>0){
            for (String k : calFormula.keySet()) {
                FormulaVo f = (FormulaVo)formulas.get(k);
                // Keys without a FormulaVo are neither recorded nor followed further.
                if(null != f){
                    getVariableKey().put(f.getFormulaKey(), f.getFormulaKey());
                    calValues(classformula, formulas, f.getFormulaKey());
                }
            }
        }
    }

    private  void calVariableFormulaKey(Map<String, FormulaVo> formulas) {
        Map<String, String> map = this.getVariableKey();
        // The keys are copied into a LinkedHashSet so that the insertion order from calValues is
        // kept during evaluation.
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>(map.keySet());
        for(String key:linkedHashSet){
            FormulaVo f = formulas.get(key);
            if(null != f){
                calculate(f);
            }
        }
    }

    /**
     * Overrides the AbstractContext hook and uses parse to substitute values; it returns null and
     * writes nothing when the formula key is blank.
     */
    @Override
    public String calculate(FormulaVo formulaVo) {
        if (StringUtils.isNotBlank(formulaVo.getFormulaKey())) {
            long l = System.currentTimeMillis();
            String f = parse(formulaVo);
            long l1 = System.currentTimeMillis();
            if(l1 - l > 5) {
                logger.info("2执行CalFormulaContext.calculate ,formulaKey={},替换后的formula={},cost:{}ms", formulaVo.getFormulaKey(), f,l1-l);
            }
            String value = CalculateService.calculate(f, formulaVo.getFormulaType(),
                    allEntityFieldByType.get(formulaVo.getFormulaKey()) instanceof EntityField?(EntityField) allEntityFieldByType.get(formulaVo.getFormulaKey()):JSONObject.parseObject(JSON.toJSONString(allEntityFieldByType.get(formulaVo.getFormulaKey())), EntityField.class),
                    formulaVo.getFormulaKey(), true, errorInfo);
            if(System.currentTimeMillis() - l1 > 5) {
                logger.info("3执行CalFormulaContext.calculate ,formulaKey={},最终公式的值value={},cost:{}ms", formulaVo.getFormulaKey(), value,System.currentTimeMillis()-l1);
            }
            data.put(formulaVo.getFormulaKey(), value);
            if(System.currentTimeMillis() - l> 5) {
                logger.info("4执行CalFormulaContext.calculate ,formulaKey={},#calculate cost:{}ms", formulaVo.getFormulaKey(),System.currentTimeMillis()-l);
            }
            return data.get(formulaVo.getFormulaKey());
        }
        return null;
    }

    /**
     * 公式预览
     * 复杂公式预览
     * @param formula
     * @return
     */
    public Map<String, Object> previewFormula(String formula) {
        // The result map holds "success", "logs" and, only when no exception occurred, "data".
        HashMap<String, Object> resultMap = new HashMap<String, Object>(4);
        Boolean success = Boolean.FALSE;
        List<String> logs = new ArrayList<String>(32);
        try {
            logs.add(String.format(ResManager.loadKDString("开始执行CalFormulaContext.previewFormula，原formula=%s","CalFormulaContext_0","taxc-bdtaxr-common"), formula));
            String f = parseWithLog(formula,logs);
            logs.add(String.format(ResManager.loadKDString("执行CalFormulaContext.previewFormula，替换后的formula=%s","CalFormulaContext_1","taxc-bdtaxr-common"), f));
            // A substituted string wrapped in braces, such as "{...}", is returned as the data
            // without evaluation.
            if(f.startsWith("{") && f.endsWith("}") ){
                resultMap.put("data", f);
            }else{
                String value = CalculateService.calculateWithLog(f);
                resultMap.put("data", value);
            }
            success = Boolean.TRUE;
        } catch (Exception e) {
            logs.add(ResManager.loadKDString("公式预览异常！","CalFormulaContext_2","taxc-bdtaxr-common"));
            logs.add(StringUtil.getStackTraceMessage(e));
        }
        resultMap.put("success", success);
        resultMap.put("logs", logs);
        return resultMap;
    }

    /**
     * Standalone demo that no other method calls; it shows digit normalisation and batch
     * substitution of bracketed keys.
     */
    public static void main(String[] args) {
        String str = "tcvat_ybnsr_jsxm_10_swsxdmm";
        // Every digit becomes 0, so "_10_" becomes "_00_"; the back-reference pattern on the next
        // line collapses runs of 0, giving "_0_".
        String str2 = str.replaceAll( "[0-9]", "0" );
        System.out.println(str2);
        System.out.println(str2.replaceAll("(0)\\1+", "0"));

        System.out.println(String.format("%s_%s_%s", 1,2,3));
        // 遍历公式map，获取key
        Map<String, String> map = new HashMap<>();
        // Formula templates that reference the context keys inside brackets.
        map.put("C", "{Q[A]}+{Q[B]}");
        map.put("D", "{Q[A]}+{Q[B]}");

        Map<String, String> result = new HashMap<>();

        // 上下文中的数据
        Map<String, List<String>> listMap = new HashMap<>();
        List<String> listA = new ArrayList<>();
        listA.add("A1");
        listA.add("A2");
        listA.add("A3");
        listMap.put("A", listA);

        List<String> listB = new ArrayList<>();
        listB.add("B1");
        listB.add("B2");
        listB.add("B3");
        listMap.put("B", listB);

        List<String> listC = new ArrayList<>();
        listC.add("C1");
        listC.add("C2");
        listC.add("C3");
        listMap.put("C", listC);

        // Only formula keys that have a list in listMap are expanded, so "C" is expanded and "D"
        // is skipped.
        map.keySet().stream().forEach(v -> {
            List<String> list = listMap.get(v);
            if(list != null && list.size() > 0) {
                // 说明公式可以批量计算
                // 获取解析过的公式中所有 存在于上下文对象的 匹配key
                String formula = map.get(v);
                for (int i = 0; i < list.size(); i++) {
                    String formulaTemp = formula;
                    // The lazy group captures the text inside each pair of brackets, here "A" and
                    // then "B".
                    String regx = "\\[(.*?)]";
                    Pattern pattern = Pattern.compile(regx);
                    Matcher matcher = pattern.matcher(formula);
                    while (matcher.find()) {
                        String matchKey = matcher.group(1);
                        List<String> list2 = listMap.get(matchKey);
                        if(list2 != null && list2.size() > 0) {
                            // replaceAll treats matchKey as a regex. For i=0, "{Q[A]}+{Q[B]}"
                            // becomes "{Q[A1]}+{Q[B1]}", which is stored under "C1".
                            formulaTemp = formulaTemp.replaceAll(matchKey, list2.get(i));
                        }
                    }
                    result.put(list.get(i), formulaTemp);
                }
            }
        });

    }

}
