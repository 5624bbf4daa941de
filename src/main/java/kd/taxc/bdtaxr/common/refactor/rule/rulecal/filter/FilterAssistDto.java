/*
 * Pairs a QFilter with the logic code that joins it to the next filter while bracketed conditions
 * are built. The filter is fixed at construction, and only the logic can be changed afterwards.
 */
package kd.taxc.bdtaxr.common.refactor.rule.rulecal.filter;

import kd.bos.orm.query.QFilter;

/**
 * 组装括号条件时暂存的过滤器与其后接的逻辑（0 与，1 或）
 */
public class FilterAssistDto {

    private QFilter qFilter;
    private String logic;

    public FilterAssistDto(QFilter qFilter, String logic) {
        this.qFilter = qFilter;
        this.logic = logic;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
