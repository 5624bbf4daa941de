// Replacement of the bdtaxr app's FormulaService (the members the template designer calls): a cell's formulas
// read and deleted on the store (tpo_formula_edit) through this project's QueryFormulaService.
package kd.bos.host.service.bdtaxr;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class FormulaService {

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
