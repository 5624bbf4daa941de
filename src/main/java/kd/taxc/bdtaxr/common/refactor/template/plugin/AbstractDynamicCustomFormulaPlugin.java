/*
 * Abstract base for custom dynamic-row formula classes: a subclass implements the single method
 * and turns a declare request and its dynamic rows into formulas keyed by string.
 */
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 动态行自定义公式插件（公式 {[DynRowCustomFormula]类名} 指定的类）：按申报请求和动态行生成各行的公式
 */
public abstract class AbstractDynamicCustomFormulaPlugin {

    public abstract Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList);
}
