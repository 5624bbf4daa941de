/*
 * Static entry points for template formulas. It reads the entities a template uses from the
 * template content, chooses between rule-built and saved dynamic rows, runs the full initial
 * calculation or a recalculation after one cell changes, and groups formula keys into rows per
 * table. Each calculation call creates a fresh TemplateFormulaSerivce, so no state is kept between
 * calls.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.declare.model.request.FormulaRequestModel;
import kd.taxc.bdtaxr.common.declare.service.TemplateFormulaSerivce;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 申报模板公式服务
 */
public class TemplateFormulaServiceHelper {

    /**
     * Private constructor; only the static methods are used.
     */
    private TemplateFormulaServiceHelper() {
    }

    /**
     * 模板（bdtaxr_template_main）单元格取数用到的所有实体：实体标识到实体标识
     */
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        String json = TemplateUtils.getTemplateContentById(templateId);
        // A template with blank content gives an empty map rather than a parse error.
        if (StringUtils.isBlank(json)) {
            return new HashMap<>(0);
        }
        return SpreadUtils.getMetadataNumberMap(SpreadUtils.getSheets(json, null));
    }

    /**
     * 模板的动态行：刷新（或没有已保存数据）时按规则、插件取行，否则取已保存的行
     */
    @SuppressWarnings("unchecked")
    public static List<DynamicRowModel> getDynamicRowList(FormulaRequestModel formulaRequest, Boolean refresh, Map<String, DynamicObjectCollection> data) {
        TemplateFormulaSerivce service = new TemplateFormulaSerivce();
        // Only Boolean.TRUE counts as refresh, so a null refresh with saved data reads the saved
        // rows; null data always falls back to the rule and plugin rows.
        if (Boolean.TRUE.equals(refresh) || data == null) {
            return service.getDynamicRowList(formulaRequest.getTemplateId(), formulaRequest.getRuleParamMap());
        }
        return service.getDBDynamicRowList(formulaRequest.getTemplateId(), data);
    }

    /**
     * 运行模板的全部公式，得到初始数据
     */
    public static Map<String, String> initCal(FormulaRequestModel formulaRequest, Map<String, String> metaDataMap, Map<String, EntityField> metaTypeMap) {
        // The result is the initial cell data keyed like the page data, computed from the request
        // together with the entity and field-type maps.
        return new TemplateFormulaSerivce().initCal(formulaRequest, metaDataMap, metaTypeMap);
    }

    /**
     * 单元格修改后重算
     */
    public static Map<String, String> cal(FormulaRequestModel formulaRequest, Map<String, String> metaDataMap) {
        return new TemplateFormulaSerivce().cal(formulaRequest, metaDataMap);
    }

    /**
     * 模板中有公式的行：表名到 表名#行号# 的集合
     */
    public static Map<String, Set<String>> getMetadataRowList(Long templateId) {
        // Example: formula keys "tcvat_a#3#amount" and "tcvat_a#3#tax" both add "tcvat_a#3#" under
        // "tcvat_a", and the set keeps it once.
        Map<String, Set<String>> rows = new HashMap<>();
        for (String formulaKey : QueryFormulaService.queryDBFormulaById(templateId).keySet()) {
            String[] split = formulaKey.split("#");
            // Keys that do not split into exactly three parts are ignored.
            if (split.length == 3) {
                rows.computeIfAbsent(split[0], k -> new HashSet<>()).add(split[0] + "#" + split[1] + "#");
            }
        }
        return rows;
    }
}
