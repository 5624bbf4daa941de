/*
 * Builds, for every row of every dynamic area passed in, a tax formula that multiplies that row's
 * amount cell by the rate taken from the request's business map.
 */
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/** A custom dynamic-row formula plugin: each detail row's tax is its amount times the rate of the request. */
public class RateFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    @Override
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulas = new HashMap<>();
        String rate = requestModel.getBusinessMap().get("rate");
        for (DynamicRowModel row : dynList) {
            for (int i = 0; i < row.getRowList().size(); i++) {
                long line = row.getStartRow() + i;
                FormulaVo vo = new FormulaVo();
                vo.setFormulaKey("tcvat_ybnsr_fb#" + line + "#se");
                vo.setFormula("{Q[tcvat_ybnsr_fb#" + line + "#je]}*" + rate);
                // Keyed by target cell, so a later area covering the same line replaces the
                // earlier formula.
                formulas.put(vo.getFormulaKey(), vo);
            }
        }
        return formulas;
    }
}
