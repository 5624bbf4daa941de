/*
 * Bean that pairs one filter row's compare-type code with its list of FilterValue entries; both
 * start null.
 */
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.List;

import kd.bos.entity.filter.FilterValue;

/**
 * 由过滤描述还原的一行条件：比较方式编码与其值
 */
public class CompareTypeAndValDto {

    private String compareType;
    private List<FilterValue> value;

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    /**
     * The list is stored by reference, not copied.
     */
    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
