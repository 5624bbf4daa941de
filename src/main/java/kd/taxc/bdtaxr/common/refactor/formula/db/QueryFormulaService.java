/*
 * Reads formula rows of the template designer through the platform's load service and turns each
 * into a FormulaVo keyed by formula key. Calculation formulas are chosen by template id.
 * Cell-attribute formulas are chosen by template id when one is given; otherwise they come from
 * the template of the type in force for the period, falling back to every formula of the type.
 * getFormulaVoMap is the shared path that runs the filters and builds the map.
 */
package kd.taxc.bdtaxr.common.refactor.formula.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报公式查询：模板设计器保存的公式（tpo_formula_edit），公式类型 1 计算、2 校验、3 单元格属性、4 取数
 */
public class QueryFormulaService {

    public static final String FORMULA_ENTITY = "tpo_formula_edit";

    private static final String TEMPLATE_ENTITY = "bdtaxr_template_main";

    /**
     * Every load here reads these fields; toFormulaVo copies all but id and templateid onto the
     * FormulaVo.
     */
    public static final String FORMULA_FIELDS = "id,formulakey,formulatype,formula,formulaname,celltype,title,content,checktype,name,describe,templateid";

    /**
     * 模板的计算公式（计算与取数）：公式key到公式
     */
    public static Map<String, FormulaVo> queryDBFormulaById(Long templateId) {
        return getFormulaVoMap(Arrays.asList(new QFilter("templateid", "=", templateId),
                new QFilter("formulatype", "in", new String[]{"1", "4"})));
    }

    /**
     * 单元格属性公式（公式类型3）：给了模板id时取该模板的，否则取该模板类型（编码）在所属期生效的模板的；
     * 未给所属期或所属期没有生效模板时取该模板类型的
     */
    public static List<FormulaVo> queryDBCellConfig(String templateType, String startDate, String endDate, String templateId) {
        // A blank or whitespace-only id counts as absent, so "" goes to the period lookup just
        // like null.
        QFilter template = templateId != null && !templateId.trim().isEmpty() ? new QFilter("templateid", "=", templateId)
                : templateInForce(templateType, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        return new ArrayList<>(getFormulaVoMap(Arrays.asList(new QFilter("formulatype", "=", "3"), template)).values());
    }

    private static QFilter templateInForce(String templateType, Date startDate, Date endDate) {
        // Picks a template whose start is on or before the period start and whose end is open or
        // on or after the period end. With templates from 2023-01-01 to 2024-12-31 and from
        // 2025-01-01, January 2024 matches the first and January 2025 the second.
        DynamicObject template = startDate == null ? null : QueryServiceHelper.queryOne(TEMPLATE_ENTITY, "id",
                new QFilter[]{new QFilter("type.number", "=", templateType), new QFilter("startdate", "<=", startDate),
                        QFilter.isNull("enddate").or(new QFilter("enddate", ">=", endDate == null ? startDate : endDate))});
        // With no start date or no template in force, formula rows are matched by the type number
        // on their taxtype instead of by template.
        return template == null ? new QFilter("taxtype.number", "=", templateType) : new QFilter("templateid", "=", template.getLong("id"));
    }

    /**
     * 模板的全部公式
     */
    public static DynamicObject[] getFormulaList(Long templateId) {
        return BusinessDataServiceHelper.load(FORMULA_ENTITY, FORMULA_FIELDS,
                new QFilter[]{new QFilter("templateid", "=", templateId)});
    }

    /**
     * 满足条件的公式：公式key到公式
     */
    public static Map<String, FormulaVo> getFormulaVoMap(List<QFilter> filters) {
        // LinkedHashMap keeps load order; two rows with one formula key leave only the later one.
        Map<String, FormulaVo> map = new LinkedHashMap<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(FORMULA_ENTITY, FORMULA_FIELDS, filters.toArray(new QFilter[0]))) {
            FormulaVo vo = toFormulaVo(obj);
            map.put(vo.getFormulaKey(), vo);
        }
        return map;
    }

    public static FormulaVo toFormulaVo(DynamicObject obj) {
        FormulaVo vo = new FormulaVo();
        vo.setFormulaKey(obj.getString("formulakey"));
        vo.setFormulaType(obj.getString("formulatype"));
        vo.setFormula(obj.getString("formula"));
        vo.setFormulaName(obj.getString("formulaname"));
        vo.setCellType(obj.getString("celltype"));
        vo.setTitle(obj.getString("title"));
        vo.setContent(obj.getString("content"));
        vo.setChecktype(obj.getString("checktype"));
        vo.setName(obj.getString("name"));
        vo.setDescribe(obj.getString("describe"));
        return vo;
    }
}
