/*
 * Expands a tax template's formulas for dynamic rows, meaning table sections whose row count is
 * known only once their data is loaded. getDynRowSetList reads the row configurations of a
 * template. getDynamicRowList or getInitedDynData then fill each DynamicRowModel's rowList, either
 * by calling a rule service, by running a plugin class loaded by name, or from saved entity rows.
 * copyFormula, seqFormula and sumFormula turn each template formula into one formula per row, and
 * getCustomFormulas runs formula plugins. Those steps read the rowList sizes, so the data has to
 * be loaded first. Keys are "#"-joined as table#row#field, and row numbers count on from each
 * model's start row.
 */
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.annotation.GlobalDynamicRowPluginFlag;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 动态行服务：动态行复制公式/序号公式/求和公式/自定义公式及动态行数据获取
 *
 */
public class DynamicRowService {

    private static Log logger = LogFactory.getLog(DynamicRowService.class);

    private static final String DYNROWSET_ENTITY_NAME = "bdtaxr_template_dynrow";

    /**
     * Columns read from the dynamic row configuration entity. getDynRowSetList copies only some of
     * them into the model.
     */
    private static String DYNROWSET_ENTITY_NAME_ALL_FIELDS = "id,dynrow_no,rule_name,start_row,enable,rule_id,modifier,creator,template_id,modifytime,createtime,seq_no,group_no,type,pluginpath,disablefrontop,modeltype,filter,dynheader";

    private static final String FORMULA_ENTITY_NAME = "bdtaxr_formula_edit";

    private static final String KEY_FORMAT = "%s#%s#%s";
    /**
     * Column names shared by the configuration query and the model mapping.
     */
    private static final String START_ROW = "start_row";
    private static final String DYNROW_NO = "dynrow_no";
    private static final String RULE_ID = "rule_id";


    /**
     * Builds one copied formula per fetched row for every source formula and merges all copies
     * into one map. A copy whose key was already produced replaces the earlier one. A null formula
     * map or an empty row list gives an empty result.
     */
    public static Map<String, FormulaVo> copyFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> result;
        result = new HashMap<>();
        if (formulas == null || CollectionUtils.isEmpty(dynList)) {
            return result;
        }

        formulas.values().forEach(v -> {
            String formula = v.getFormula();
            String formulaKey = v.getFormulaKey();
            // matchDyn gives the first model whose table prefix equals the key's prefix and, for
            // three-part keys, whose start row is not above the key's row.
            Map<String, FormulaVo> map = copyFormula(matchDyn(dynList, formulaKey), v, dynList);
            logger.info("动态行复制公式，原公式为：" + formula + "，复制后的公式为：" + map.toString());
            result.putAll(map);
        });
        return result;
    }

    /**
     * 复制公式
     *
     */
    private static Map<String, FormulaVo> copyFormula(DynamicRowModel rowModel, FormulaVo srcFormulaVo, List<DynamicRowModel> dynList) {
        // Copies a single formula onto every row of its dynamic row model. For example, key
        // "sbs2#2#biaoj" with start row 2 and three fetched rows gives the keys sbs2#2#biaoj,
        // sbs2#3#biaoj and sbs2#4#biaoj.
        List<Map<String, String>> rowList = rowModel.getRowList();
        Map<String, FormulaVo> result;
        result = new HashMap<>(CollectionUtils.isEmpty(rowList) ? 0 : rowList.size());
        String formula = srcFormulaVo.getFormula();
        String formulaKey = srcFormulaVo.getFormulaKey();

        // A blank formula or key produces no copies at all, not even for the first row.
        if (StringUtil.isBlank(formula) || StringUtil.isBlank(formulaKey)) {
            return result;
        }

        if (CollectionUtils.isEmpty(rowList)) {
            return result;
        }
        // The i-th fetched row gets row number startRow + i, which matches the numbering used by
        // getDynRowData and getSumFormulaList.
        long startRow = rowModel.getStartRow();
        for (int i = 0; i < rowList.size(); i++) {
            String newKey = getNewKey(formulaKey, i + startRow);
            String formulaTemp = handleCopyFormula(formula, formulaKey, rowModel, i + startRow, dynList);
            result.put(newKey, bulidFormulaVo(newKey, formulaTemp, srcFormulaVo));
        }
        return result;
    }


    /**
     * 复制公式，Q和P类型的取数key分别替换为对应行的key
     *
     */
    public static String handleCopyFormula(String formula, String formulaKey, DynamicRowModel rowModel, long rowIndex, List<DynamicRowModel> dynList) {
        // Rewrites the bracket terms of one formula for the target row. A Q term whose key belongs
        // to some dynamic row gets the target row number. A P term with "#" becomes
        // tableName_prefix#row#field, which is the key form that getDynRowData writes.
        List<String> list = ParseUtils.parseformula(formula);
        String formulaTemp = formula;
        // The table name is the part of dynRowNo before the first "#".
        String tableName = rowModel.getDynRowNo().split("#")[0];
        for (String formulaStr : list) {
            Map<String, String> map = ParseUtils.parseFormulaZKH(formulaStr);
            String key = ParseUtils.getValue(map);
            String type = ParseUtils.getType(map);
            if ("Q".equals(type)) { //Q[sbs2#2#biaoj]
                if (null != matchDyn(dynList, key)) {
                    // replaceAll rewrites every occurrence of the term, so a term that is repeated
                    // in the formula is rewritten in one pass. For example, Q[sbs2#2#biaoj] at row
                    // 4 becomes Q[sbs2#4#biaoj].
                    formulaTemp = formulaTemp.replaceAll("Q\\[" + key + "\\]", "Q\\[" + getNewKey(key, rowIndex) + "\\]");
                }
            }
            if ("P".equals(type)) {
                if (key.contains("#")) {
                    String[] ary = key.split("#");
                    // For example, P[sub1#biaoj] in table sbs2 at row 3 becomes
                    // P[sbs2_sub1#3#biaoj]. Any middle parts of the key are dropped.
                    String newKey = getJoinKey("#", ary[0], rowIndex, ary[ary.length - 1]);
                    // 替换后的key带上动态行表名前缀
                    formulaTemp = formulaTemp.replaceAll("P\\[" + key + "\\]", "P\\[" + tableName + "_" + newKey + "\\]");
                }
            }
        }
        return formulaTemp;
    }

    /**
     * 序号+1 兼容seq()、seq(.)、seq(C.)
     *
     */
    public static Map<String, FormulaVo> seqFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynList) {
        // Numbers the rows of each model in list order. The counter carries on across models of
        // the same group and restarts when the group changes.
        Map<String, FormulaVo> result = new HashMap<>();
        if (formulas == null || CollectionUtils.isEmpty(dynList)) {
            return result;
        }
        long seqNo = 1;
        // 序号初始值前缀：00000001 01.00000001 A1.00000001
        String groupNo = "";
        String seq = "";
        for (DynamicRowModel rowModel : dynList) {
            FormulaVo formulaVo = findSeqFormulaVo(rowModel.getDynRowNo(), formulas);
            if (null == formulaVo) {
                continue;
            }
            String formula = formulaVo.getFormula();
            String formulaKey = formulaVo.getFormulaKey();
            // groupNo starts empty, so the first model that has a seq formula always opens a new
            // group.
            boolean newGroup = StringUtil.isBlank(groupNo) || !groupNo.equals(rowModel.getGroupNo());
            if (newGroup) {
                seqNo = 1;
            }
            List<Map<String, String>> rowList = rowModel.getRowList();

            if (CollectionUtils.isEmpty(rowList)) {
                continue;
            }
            // groupNo is updated only for models that have rows. A model with no rows therefore
            // neither starts a group nor breaks one.
            groupNo = rowModel.getGroupNo();
            long startRow = rowModel.getStartRow();
            // 有公式 seq(.) seq(C.)
            if (formula.substring(0, 4).equalsIgnoreCase("seq(") && formula.substring(formula.length() - 1).equalsIgnoreCase(")")) {
                // seq(.) seq(C.) seq(C.00000010)
                seq = formula.replace("seq(", "");
                // For example, seq(C.000010) leaves "C.000010" and seq() leaves "". A formula of
                // any other shape leaves seq holding the previous model's value.
                seq = seq.replace(")", "");
            }
            //seq()  seq(.) seq(C.) seq(C.000010) seq(.000010)
            if (newGroup) {
                // Only a new group reads its start value from the seq text. Later models in the
                // same group keep counting from where the previous model stopped.
                seqNo = getDefaultSeqNo(seq);
            }
            for (int i = 0; i < rowList.size(); i++) {
                String newKey = getNewKey(formulaKey, i + startRow);
                // 填充序号
                if (seq.equals("00000001")) {
                    String zeroPrefix = "00000000";
                    zeroPrefix = zeroPrefix.substring(0, 8 - String.valueOf(seqNo).length());
                    formula = "{C[" + zeroPrefix + seqNo + "]}";
                } else {
                    // A prefix before "." is kept and the number is appended without padding. With
                    // seq "C.000010", rows become C.10, C.11 and so on. With an empty seq they
                    // become 1, 2 and so on.
                    formula = "{C[" + (seq.contains(".") ? seq.split("\\.")[0] + "." : "") + seqNo + "]}";
                }

                // This builder copies only the formula type, not the content or title of the
                // source formula.
                result.put(newKey, bulidFormulaVo(newKey, formula, formulaVo.getFormulaType()));
                seqNo += 1;
            }
        }
        return result;
    }

    /**
     * 获取初始化序号
     *
     * @param seq 序号前缀
     * @return
     */
    private static long getDefaultSeqNo(String seq) {
        // Gives the first number of a group. It defaults to 1 whenever the seq text is blank or
        // cannot be parsed.
        long seqNo = 1;
        if (StringUtil.isBlank(seq)) {
            return seqNo;
        }
        if (seq.contains(".")) {
            // seq(.000010) seq(A.000001) C0.000001
            String[] seqs = seq.split("\\.");
            try {
                // For example, ".000010" or "A.000010" gives 10. "C." has no number after the dot,
                // so both parse attempts fail and the result is 1.
                return Long.parseLong(seqs[seqs.length - 1]);
            } catch (Exception e) {
                logger.error("序号公式格式不正确：" + e.getMessage());
            }
        }
        // seq()
        if (seq.equals("00000001")) {
            return seqNo;
        }
        try {
            // A plain number such as "5" starts the group at 5.
            return Long.parseLong(seq);
        } catch (Exception e) {
            logger.error("序号公式格式不正确：" + e.getMessage());
        }
        return seqNo;
    }


    /**
     * Returns the first formula, in the map's iteration order, whose key starts with the row
     * number and whose text contains "seq". It returns null when there is none.
     */
    private static FormulaVo findSeqFormulaVo(String dynRowNo, Map<String, FormulaVo> formulas) {
        Iterator<Map.Entry<String, FormulaVo>> it = formulas.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FormulaVo> entry = it.next();
            FormulaVo formulaVo = entry.getValue();
            if (formulaVo.getFormulaKey().startsWith(dynRowNo) && formulaVo.getFormula().contains("seq")) {
                return formulaVo;
            }
        }
        return null;
    }

    @Deprecated
    private static FormulaVo bulidFormulaVo(String newKey, String formulaTemp, String formulaType) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(newKey);
        formulaVo.setFormulaType(StringUtil.isBlank(formulaType) ? "1" : formulaType);
        formulaVo.setFormula(formulaTemp);
        formulaVo.setFormulaName(formulaTemp);
        return formulaVo;
    }

    /**
     * Same as the other builder, but it also copies the content and title of the source formula.
     */
    private static FormulaVo bulidFormulaVo(String newKey, String formulaTemp, FormulaVo formula) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(newKey);
        formulaVo.setFormulaType(StringUtil.isBlank(formula.getFormulaType()) ? "1" : formula.getFormulaType());
        formulaVo.setFormula(formulaTemp);
        formulaVo.setFormulaName(formulaTemp);
        formulaVo.setContent(formula.getContent());
        formulaVo.setTitle(formula.getTitle());
        return formulaVo;
    }

    /**
     * 求和+动态行
     * 目前只考虑:  sum(cdsbs2#biaoj)
     *
     */
    public static Map<String, FormulaVo> sumFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> result;
        result = new HashMap<>();
        if (formulas == null) {
            return result;
        }
        formulas.values().forEach(v -> {
            String key = v.getFormulaKey();
            // Every formula is saved back in this normalized form, even if it has no sum term.
            String sumFormula = StringUtil.formatStringNoBlank(v.getFormula());
            List<String> sumFormulas = FormulaUtils.getSumFormula(sumFormula);
            for (String f : sumFormulas) {
                List<String> sumMatchKey = FormulaUtils.getMatchKeyList(f);
                List<String> list = getSumFormulaList(dynList, sumMatchKey, key, f);
                // A sum term that matches no rows is left unchanged.
                if (CollectionUtils.isEmpty(list)) {
                    continue;
                }
                StringBuilder formula = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.size() - 1) {
                        formula.append("{Q[").append(list.get(i)).append("]}");
                    } else
                        formula.append("{Q[").append(list.get(i)).append("]}, ");
                }
                // For example, sum(cdsbs2#biaoj) with start row 2 and two rows becomes "
                // sum({Q[cdsbs2#2#biaoj]}, {Q[cdsbs2#3#biaoj]})".
                sumFormula = sumFormula.replace(f, " sum(" + formula + ")");
            }
            v.setFormula(sumFormula);
            v.setParsed(false);
            result.put(key, v);
        });
        return result;
    }

    /**
     * 自定义公式
     *
     */
    public static Map<String, FormulaVo> getCustomFormulas(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        // Runs the plugin class named in each custom formula and merges the formulas the plugin
        // returns. A later plugin's keys replace earlier ones.
        Map<String, FormulaVo> result = new HashMap<>();
        if (formulas == null) {
            return result;
        }
        formulas.values().forEach(v -> {
            String formula = v.getFormula();
            // The class name is what is left after the marker and all braces are removed.
            String pluginName = formula.replace("[DynRowCustomFormula]", "").replace("{", "").replace("}", "");
            logger.info("公式处理后的自定义插件为：{}", pluginName);
            String resultFlag = "0";//0：未取到结果； 1：取到结果； 2：异常；
            if (StringUtil.isNotEmpty(pluginName)) {
                try {
                    Class<?> aClass = Class.forName(pluginName);
                    if (AbstractDynamicCustomFormulaPlugin.class.isAssignableFrom(aClass)) {
                        // The plugin is created through its no-argument constructor. A class that
                        // does not extend the expected base is skipped, and the flag stays "0".
                        AbstractDynamicCustomFormulaPlugin plugin = (AbstractDynamicCustomFormulaPlugin) aClass.newInstance();
                        logger.info("自定义公式的自定义插件对象为：{}", plugin);
                        Map<String, FormulaVo> value = plugin.queryByDeclareRequestModel(requestModel, dynList);
                        logger.info("自定义公式返回的结果为：{}", value);
                        if (!CollectionUtils.isEmpty(value)) {
                            result.putAll(value);
                            resultFlag = "1";
                        }
                    }
                } catch (Exception e) {
                    logger.error("公式：{}获取动态行自定义公式异常：{}", formula, e);
                    resultFlag = "2";
                }
            }

            // A type "2" formula whose plugin gave nothing, without an exception, has its text set
            // to "1" in the input map. It is not added to the result.
            if ("2".equals(v.getFormulaType()) && "0".equals(resultFlag)) {
                v.setFormula("1");
            }
        });
        return result;
    }


    /**
     * 获取新key
     *
     * @param srcKey         原公式的key
     * @param rowIndex
     * @return
     */
    public static String getNewKey(String srcKey, long rowIndex) {
        String[] ary = srcKey.split("#");
        String newKey = getJoinKey("#", ary[0], rowIndex, ary[ary.length - 1]);
        return newKey;
    }

    /**
     * 获取新key
     *
     * @param joinStr join的符号，比如#,_
     * @param split   要join的内容
     * @return
     */
    public static String getJoinKey(String joinStr, Object... split) {
        // Joins the values with the separator and adds none after the last one. No values give "",
        // and each value is appended in its String.valueOf form.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            if (i == split.length - 1) {
                stringBuilder.append(split[i]);
            } else {
                stringBuilder.append(split[i]);
                stringBuilder.append(joinStr);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * 获取动态行数据
     *
     */
    public static Map<String, Object> getDynRowData(List<DynamicRowModel> list) {
        // Flattens every fetched row into one map keyed tableName_prefix#row#field. Cell keys
        // without "#" are left out.
        Map<String, Object> dataMap;
        dataMap = new HashMap<>();
        if (CollectionUtils.isEmpty(list)) {
            return dataMap;
        }
        for (DynamicRowModel rowModel : list) {
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (CollectionUtils.isEmpty(rowList)) {
                continue;
            }
            long startRow = rowModel.getStartRow();
            String tableName = rowModel.getDynRowNo().split("#")[0];
            for (int i = 0; i < rowList.size(); i++) {
                Map<String, String> map = rowList.get(i);
                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> entry = it.next();
                    String key = entry.getKey();
                    if (key.contains("#")) {
                        // 表名前缀 + 行号 + 字段
                        String[] ary = key.split("#");
                        // The row number comes from the row's position, not from the cell key. For
                        // example, in table sbs2 with start row 3, the second row's "sub1#x#biaoj"
                        // becomes "sbs2_sub1#4#biaoj".
                        dataMap.put(getJoinKey("#", tableName + "_" + ary[0], i + startRow, ary[ary.length - 1]), entry.getValue());
                    }
                }
            }
        }
        return dataMap;
    }

    /**
     * 求和+动态行公式
     */
    public static List<String> getSumFormulaList(List<DynamicRowModel> list, List<String> sumFormulaList, String formulaKey, String formula) {
        // Collects the row-specific keys for every match key of one sum term, in order, into a
        // single list.
        List<String> dataResult = new ArrayList<>();
        if (CollectionUtils.isEmpty(list)) {
            return dataResult;
        }
        for (String sumFormula : sumFormulaList) { //cdsbs2#biaoj
            DynamicRowModel rowModel = matchDyn(list, sumFormula);
            if (rowModel != null) {
                List<Map<String, String>> rowList = rowModel.getRowList();
                if (CollectionUtils.isEmpty(rowList)) {
                    continue;
                }
                String dynRowNo = rowModel.getDynRowNo();
                String tableName = dynRowNo.split("#")[0];
                long startRow = rowModel.getStartRow();
                //cdsbs2#biaoj
                String[] ary = sumFormula.split("#");
                // Only the last part of the match key is used as the field. It is expanded to one
                // table#row#field key per fetched row.
                buildFormulaList(tableName, startRow, rowList, dataResult, ary[ary.length - 1]);
            } else {
                logger.error("动态行sum公式，配置有误:formulaKey=" + formulaKey + ",formula=" + formula);
            }

        }
        return dataResult;
    }

    /**
     * 按key匹配所属的动态行
     *
     */
    public static DynamicRowModel matchDyn(List<DynamicRowModel> list, String key) {
        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            // For example, key "sbs2#5#biaoj" matches a model of table sbs2 with start row 3 but
            // not one with start row 6.
            int startRow = rowModel.getStartRow().intValue();
            String[] keys = key.split("#");
            if (keys[0].equals(dynRowNo.split("#")[0])) {
                if (keys.length < 3) {
                    return rowModel;
                } else {
                    int rowIndex = 0;
                    try {
                        // If the row part is not a number, rowIndex stays 0, so only a model with
                        // start row 0 or below can match.
                        rowIndex = Integer.parseInt(keys[1]);
                    } catch (NumberFormatException e) {
                        logger.error("key格式不符合要求！");
                    }
                    if (rowIndex >= startRow) {
                        return rowModel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断key对应的子表行被删除了
     *
     */
    public static boolean isDelKey(List<DynamicRowModel> list, String key) {
        // A key counts as deleted when it starts with the number of a model that has no rows.
        // getDynamicRowList gives a model empty rows when its fetch fails or returns nothing.
        for (DynamicRowModel rowModel : list) {
            String dynRowNo = rowModel.getDynRowNo();
            List<Map<String, String>> rowList = rowModel.getRowList();
            if (key.startsWith(dynRowNo) && (CollectionUtils.isEmpty(rowList) || rowList.size() == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建公式key的集合
     *
     */
    private static List<String> buildFormulaList(String tableName, long startRow, List<Map<String, String>> rowList, List<String> list, String fieldId) {
        // Appends the keys to the given list and returns that same list.
        if (CollectionUtils.isEmpty(rowList)) {
            return list;
        }
        for (int i = 0; i < rowList.size(); i++) {
            String colKey = getJoinKey("#", tableName, i + startRow, fieldId);
            list.add(colKey);
        }
        return list;
    }

    /**
     * 获取动态行数据
     *
     */
    public static List<DynamicRowModel> getDynamicRowList(Long templateId, Map<String, Object> param) {
        // Loads the configurations and fills each model's rows through either a rule or a plugin.
        // Models are processed in the configured group and sequence order.
        List<DynamicRowModel> dynamicRowModelList = getDynRowSetList(templateId);
        BussinessParamsVo bussinessParamsVo = new BussinessParamsVo();
        if (param != null) {
            bussinessParamsVo.setOrgId(String.valueOf(param.get("orgId")));
            // The dates are read as yyyy-MM-dd strings, and missing dates stay null.
            bussinessParamsVo.setStartDate(param.get("skssqq") == null ? null : DateUtils.stringToDate(param.get("skssqq").toString(),"yyyy-MM-dd"));
            bussinessParamsVo.setEndDate(param.get("skssqz") == null ? null : DateUtils.stringToDate(param.get("skssqz").toString(),"yyyy-MM-dd"));
            bussinessParamsVo.setExtendParams(param);
        }
        List<String> pluginList = new ArrayList<>(dynamicRowModelList.size());
        for (DynamicRowModel rowModel : dynamicRowModelList) {
            List<Map<String, String>> dataList = new ArrayList<>();
            String type = rowModel.getType();//rule_fetch  plugin_fetch
            List<Map<String, Object>> dynData = null;
            if (Objects.equals(type, "rule_fetch")) {
                Long ruleId = rowModel.getRuleId();
                dynData = getRuleDataByTmpId(ruleId, param);
            } else if (Objects.equals(type, "plugin_fetch")) {
                String pluginpath = rowModel.getPluginpath();
                Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
                if (extendParams != null) {
                    // Each plugin call overwrites these two entries, so the plugin can tell which
                    // dynamic row it is querying.
                    extendParams.put("dynRowNo", rowModel.getDynRowNo());//动态行数据查询插件需要知道是哪一个动态行的数据查询
                    extendParams.put("templateId", rowModel.getTemplateId());
                }
                logger.info("动态行：{}插件pluginpath：{}", rowModel.getDynRowNo(), pluginpath);
                if (StringUtil.isNotEmpty(pluginpath)) {
                    Class<?> aClassTemp = null;
                    try {
                        Class<?> aClass = Class.forName(pluginpath);
                        aClassTemp = aClass;//避免上面异常，没法判断
                        if (AbstractDynamicListBasePlugin.class.isAssignableFrom(aClass)) {
                            AbstractDynamicListBasePlugin plugin = (AbstractDynamicListBasePlugin) aClass.newInstance();
                            if (plugin.check(bussinessParamsVo)) {
                                long t1 = System.currentTimeMillis();
                                // A global plugin returns the rows of every dynamic row at once.
                                // Its results are handed out by dynRowNo to all configured models,
                                // including models that were processed earlier.
                                if (aClass.getAnnotation(GlobalDynamicRowPluginFlag.class) != null) {//全局插件一次查询所有动态行的数据
                                    // Each global plugin runs once. When a later model of the same
                                    // plugin reaches this continue, it skips setRowList and keeps
                                    // the rows assigned by the first run.
                                    if (pluginList.contains(pluginpath)) {//防止多次查询同一个插件
                                        continue;
                                    }
                                    Method m = aClass.getMethod("globalDynrowQuery", BussinessParamsVo.class);
                                    // The reflective call uses a fresh instance, not the instance
                                    // whose check passed.
                                    Object o = aClass.newInstance();

                                    List<DynamicRowModel> dynamicRowModelListquery = (List<DynamicRowModel>) m.invoke(o, bussinessParamsVo);
                                    for (DynamicRowModel d : dynamicRowModelList) {
                                        DynamicRowModel dyn = dynamicRowModelListquery.stream()
                                                .filter(e -> e.getDynRowNo().equals(d.getDynRowNo()))
                                                .findFirst().orElse(null);
                                        if (dyn != null) {
                                            d.setRowList(dyn.getRowList());
                                        }
                                    }
                                    pluginList.add(pluginpath);
                                    continue;
                                }

                                dynData = plugin.query(bussinessParamsVo);
                                long t2 = System.currentTimeMillis();
                                logger.info("插件：{}（{}）执行耗时：{}", pluginpath, bussinessParamsVo.toString(), (t2 - t1));
                            }
                        }
                    } catch (Exception e) {
                        // A global plugin that failed is also recorded, so it is not tried again
                        // for the remaining models.
                        if (null != aClassTemp && aClassTemp.getAnnotation(GlobalDynamicRowPluginFlag.class) != null) {
                            pluginList.add(pluginpath);//防止多次查询同一个插件
                        }
                        logger.error("获取动态行数据列表异常：", e);
                    }
                }
            }

            // Every cell value is stored as a string, and null becomes "".
            if (!CollectionUtils.isEmpty(dynData)) {
                for (Map<String, Object> map : dynData) {
                    Map<String, String> temp = new HashMap<>();
                    map.entrySet().stream().forEach(v -> temp.put(v.getKey(), v.getValue() == null ? "" : ObjectUtils.getStringByType(v.getValue())));
                    dataList.add(temp);
                }
                logger.info("插件或规则：{}，动态行数据：{}", EmptyCheckUtils.isNotEmpty(rowModel.getPluginpath())? rowModel.getPluginpath() : rowModel.getRuleName(), dynData);
            }
            // A model with an unknown type, a failed check or a failed fetch gets an empty row
            // list here.
            rowModel.setRowList(dataList);
        }
        return dynamicRowModelList;
    }

    /**
     * 获取动态行数据
     *
     */
    public static List<DynamicRowModel> getInitedDynData(Map<String, DynamicObjectCollection> data, Long templateId) {
        // Rebuilds the rows from saved entity data instead of fetching them. The row number is
        // read from the stored ewblxh field, and only rows at or after the start row are kept.
        List<DynamicRowModel> dynDoc = getDynRowSetList(templateId);
        for (DynamicRowModel dynObj : dynDoc) {
            String dynRowNo = dynObj.getDynRowNo();
            Long startRow = dynObj.getStartRow();
            String entityKey = dynRowNo.split("#")[0];
            // A model whose entity is missing from data keeps its rowList unchanged.
            DynamicObjectCollection doc = data.get(entityKey);
            if (doc != null) {
                List<Map<String, String>> list = new ArrayList<>();
                for (DynamicObject d : doc) {
                    String ewblxhStr = d.getString("ewblxh");
                    // Rows whose ewblxh is not numeric are skipped.
                    if (FormulaUtils.isNumeric(ewblxhStr)) {
                        int ewblxh = Integer.parseInt(ewblxhStr);
                        if (ewblxh >= startRow) {
                            Map<String, String> map = new HashMap<>(16);
                            for (String fieldId : TemplateUtils.getEntityFieldList(entityKey)) {
                                // For example, entity sbs2 with ewblxh 4 and field biaoj gives the
                                // key sbs2#4#biaoj.
                                map.put(getJoinKey("#", entityKey, ewblxh, fieldId), d.getString(fieldId));
                            }
                            list.add(map);
                        }
                    }
                }
                dynObj.setRowList(list);
            }
        }
        return dynDoc;
    }

    /**
     * 获取动态行数据
     *
     */
    public static Map<String, String> getInitData(List<DynamicRowModel> list) {
        // Merges the cells of all rows into one map. A null row list is skipped, and on a
        // duplicate key the later value wins.
        Map<String, String> data = new HashMap<>();
        for (DynamicRowModel dynObj : list) {
            List<Map<String, String>> rowList = dynObj.getRowList();
            if (rowList != null) {
                for (Map<String, String> map : rowList) {
                    data.putAll(map);
                }
            }
        }
        return data;
    }

    /**
     * 获取配置的动态行列表
     *
     * @param templateId
     * @return
     */

    public static List<DynamicRowModel> getDynRowSetList(Long templateId) {
        List<DynamicRowModel> result;
        result = new ArrayList<>();
        // Ordering by group_no then seq_no keeps the models of one group next to each other.
        // seqFormula depends on this because it restarts numbering whenever the group differs from
        // the previous model's.
        QFilter qFilter = new QFilter("template_id", "=", templateId);
        DynamicObjectCollection doc = QueryServiceHelper.query(
                DYNROWSET_ENTITY_NAME,
                DYNROWSET_ENTITY_NAME_ALL_FIELDS,
                new QFilter[]{qFilter}, "group_no,seq_no");
        if (null == doc) {
            return result;
        }
        DynamicRowModel dynamicRowModel;
        for (DynamicObject dynamicObject : doc) {
            dynamicRowModel = new DynamicRowModel();
            dynamicRowModel.setTemplateId(dynamicObject.getLong("template_id"));
            dynamicRowModel.setDynRowNo(dynamicObject.getString(DYNROW_NO));
            dynamicRowModel.setStartRow(dynamicObject.getLong(START_ROW));
            dynamicRowModel.setRuleId(dynamicObject.getLong(RULE_ID));
            dynamicRowModel.setRuleName(dynamicObject.getString("rule_name"));
            dynamicRowModel.setSeqNo(dynamicObject.getLong("seq_no"));
            dynamicRowModel.setGroupNo(dynamicObject.getString("group_no"));
            String type = dynamicObject.getString("type");
            dynamicRowModel.setType(type);
            String pluginPath = dynamicObject.getString("pluginpath");
            dynamicRowModel.setPluginpath(pluginPath);

            dynamicRowModel.setDisablefrontop(dynamicObject.getBoolean("disablefrontop"));
            dynamicRowModel.setFilter(dynamicObject.getBoolean("filter"));
            dynamicRowModel.setDynheader(dynamicObject.getInt("dynheader"));
            result.add(dynamicRowModel);
        }
        return result;
    }


    /**
     * 获取配置的动态行编号列表
     *
     * @param templateId
     * @return 动态行编号
     */

    public static List<String> getDynRowNoList(Long templateId) {
        // Returns only the row numbers, in the same configured order.
        List<DynamicRowModel> doc = getDynRowSetList(templateId);
        List<String> list = new ArrayList<>(doc.size());
        for (int i = 0; i < doc.size(); i++) {
            DynamicRowModel dynObj = doc.get(i);
            String dynRowNo = dynObj.getDynRowNo();
            list.add(dynRowNo);
        }
        return list;
    }

    /**
     * 基于规则获取动态行数据
     *
     * @param ruleId 规则id
     * @return
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getRuleDataByTmpId(Long ruleId, Map<String, Object> param) {
        // Asks the rule service to compute the rows for one rule. Only orgId and the extend params
        // are sent, as JSON, without the period dates.
        List<Map<String, Object>> rowList;
        rowList = new ArrayList<>();

        BussinessParamsVo bussinessParamsVo = new BussinessParamsVo();
        if (param != null) {
            bussinessParamsVo.setOrgId(String.valueOf(param.get("orgId")));
            bussinessParamsVo.setExtendParams(param);
        }

        logger.info("开始calculateService.batchRuleCalService，bussinessParamsVo={}，ruleId={}", JsonUtil.toJson(bussinessParamsVo), ruleId);
        List<Map<String, Object>> tempList = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                "taxc",
                "bdtaxr",
                "RuleCalculateService",
                "batchRuleCalService",
                new Object[]{JsonUtil.toJson(bussinessParamsVo), ruleId});
        logger.info("结束calculateService.batchRuleCalService,result={}", JsonUtil.toJson(tempList));
        // The service's result replaces the initial empty list as it is.
        rowList = tempList;
        return rowList;
    }


    /**
     * 获取动态行公式key的映射
     *
     * @param templateId
     * @return
     */


    private static Map<String, String> getDynRowKeyMapping(Long templateId, String dynRowNo, boolean srcFlag) {
        // Maps each formula key of one dynamic row to either its own field or the table and field
        // it refers to. A blank row number or a null template gives an empty map.
        Map<String, String> resultMap = new HashMap<>();
        if (StringUtil.isBlank(dynRowNo) || templateId == null) {
            return resultMap;
        }
        DynamicObject[] dynamicObjects = QueryFormulaService.getFormulaList(templateId);
        for (DynamicObject dynObj : dynamicObjects) {
            String key = dynObj.getString("formulakey");
            String formula = dynObj.getString("formula");
            if (key.startsWith(dynRowNo)) {
                String value = "";
                if (srcFlag) {
                    // With srcFlag the value is the last part of the key, so "sbs2#2#biaoj" maps
                    // to "biaoj".
                    value = key.substring(key.lastIndexOf('#') + 1);
                } else {
                    if (formula.contains("{P[")) {
                        // sub1#biaoj sub1#sub2#biaoj cdsds#key2
                        String matchKey = FormulaUtils.getMatchKey(formula);
                        if (matchKey.contains("#")) {
                            String[] ary = matchKey.split("#");
                            // Middle parts are dropped, so "sub1#sub2#biaoj" becomes "sub1#biaoj".
                            // A formula without a P term maps to "".
                            value = ary[0] + '#' + ary[ary.length - 1];
                        } else {
                            value = matchKey;
                        }
                    }
                }
                resultMap.put(key, value);
            }
        }
        return resultMap;
    }

}
