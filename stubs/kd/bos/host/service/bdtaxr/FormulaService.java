// Replacement of the bdtaxr app's FormulaService: a cell's formulas read and deleted on the store (tpo_formula_edit)
// through this project's QueryFormulaService; a template's formulas calculated (all, or the dependants of a changed
// cell) and its check formulas run by this project's formula engine (ParseFormulaService, CalFormulaContext,
// CheckFormulaContext); cell-type formulas through QueryFormulaService.
package kd.bos.host.service.bdtaxr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.context.CheckFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseFormulaService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;

public class FormulaService {

    /** All the template's formulas calculated (M formulas first) over the data given; the data with the values. */
    public Map<String, String> initCal(FormulaCalVo calVo) {
        ParseFormulaService parse = new ParseFormulaService(calVo.getTemplateId(), calVo.getDynRowList());
        parse.parse();
        Map<String, String> data = new ConcurrentHashMap<>(calVo.getDataMap() == null ? new HashMap<>() : calVo.getDataMap());
        return new CalFormulaContext().initCal(calVo, data, parse.getFormulas(), new HashMap<>(), parse.getMformulas());
    }

    /** The changed cell (cellKey, cellValue) put in the data and the cells depending on it recalculated. */
    public Map<String, String> cal(FormulaCalVo calVo) {
        ParseFormulaService parse = new ParseFormulaService(calVo.getTemplateId(), calVo.getDynRowList());
        parse.parse();
        Map<String, String> data = new ConcurrentHashMap<>(calVo.getDataMap() == null ? new HashMap<>() : calVo.getDataMap());
        if (calVo.getCellKey() == null) {
            return data;
        }
        data.put(calVo.getCellKey(), calVo.getCellValue() == null ? "" : calVo.getCellValue());
        return new CalFormulaContext().cal(data, calVo, parse.getFormulas(), parse.getQformulas(), new HashMap<>(), calVo.getCellKey());
    }

    /** The failing check formulas of the declaration's template (the request as JSON). */
    public List<Map<String, String>> checkFormula(String requestJson, Map<String, String> data, Map<String, Object> paramMap) {
        DeclareRequestModel request = JSON.parseObject(requestJson, DeclareRequestModel.class);
        return checkFormulasNew(request, data, paramMap, null);
    }

    /** The failing check formulas of the declaration's template, expanded for its dynamic rows. */
    public List<Map<String, String>> checkFormulasNew(DeclareRequestModel request, Map<String, String> data, Map<String, ?> paramMap,
                                                      List<DynamicRowModel> dynRows) {
        Map<String, List<FormulaVo>> grouped = kd.taxc.bdtaxr.common.formula.biz.FormulaService.getCheckFormulas(request.getTemplateId());
        if (dynRows != null && !dynRows.isEmpty()) {
            // a cell's n-th checks of all cells expanded together, as the expansion takes one formula a cell
            Map<String, List<FormulaVo>> expanded = new LinkedHashMap<>();
            int most = grouped.values().stream().mapToInt(List::size).max().orElse(0);
            for (int i = 0; i < most; i++) {
                Map<String, FormulaVo> checks = new HashMap<>();
                int n = i;
                grouped.forEach((key, list) -> {
                    if (list.size() > n) {
                        checks.put(key, list.get(n));
                    }
                });
                for (FormulaVo vo : new ParseFormulaService().generateDynFormula(checks, request, dynRows).values()) {
                    expanded.computeIfAbsent(vo.getFormulaKey(), k -> new ArrayList<>()).add(vo);
                }
            }
            grouped = expanded;
        }
        return new CheckFormulaContext().calCheckFormulas(data, paramMap == null ? new HashMap<>() : new HashMap<>(paramMap),
                grouped, new HashMap<>());
    }

    /** The cell-type formulas of a template (or template type) as a JSON array. */
    public String queryDBCellConfig(String templateType, String startDate, String endDate, String templateId) {
        return JSON.toJSONString(QueryFormulaService.queryDBCellConfig(templateType, startDate, endDate, templateId));
    }

    /** The formulas of a cell of a template, of the type given (all types when none), as a JSON array. */
    public String queryDBFormulaByFormulaKey(String formulaType, String formulaKey, String templateId) {
        List<FormulaVo> list = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(QueryFormulaService.FORMULA_ENTITY, QueryFormulaService.FORMULA_FIELDS,
                filters(formulaType, formulaKey, templateId))) {
            list.add(QueryFormulaService.toFormulaVo(obj));
        }
        return JSON.toJSONString(list);
    }

    /** Deletes the formulas of a cell of a template, of the type given (all types when none). */
    public void deleteFormulaByKeyAndType(String formulaType, String formulaKey, Long templateId) {
        DeleteServiceHelper.delete(QueryFormulaService.FORMULA_ENTITY, filters(formulaType, formulaKey, templateId));
    }

    private static QFilter[] filters(String formulaType, String formulaKey, Object templateId) {
        QFilter filter = new QFilter("formulakey", "=", formulaKey).and(new QFilter("templateid", "=", templateId));
        if (formulaType != null) {
            filter.and(new QFilter("formulatype", "=", formulaType));
        }
        return new QFilter[]{filter};
    }
}
