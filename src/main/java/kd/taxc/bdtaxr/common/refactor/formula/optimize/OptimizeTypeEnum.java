package kd.taxc.bdtaxr.common.refactor.formula.optimize;

/**
 * msql优化类型
 */
public enum OptimizeTypeEnum {
    /** 连接中的单表改写为带过滤条件的子查询 */
    SingleTable
}
