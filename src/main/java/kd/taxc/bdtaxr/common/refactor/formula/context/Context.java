package kd.taxc.bdtaxr.common.refactor.formula.context;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * 公式计算上下文
 */
public interface Context {

    /**
     * 计算一个公式，返回其值
     */
    String calculate(FormulaVo formulaVo);
}
