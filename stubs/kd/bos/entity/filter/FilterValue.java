// Stand-in for the Kingdee platform's FilterValue: one value of a filter row.
package kd.bos.entity.filter;

import com.alibaba.fastjson.annotation.JSONField;

public class FilterValue {

    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    @JSONField(name = "Value")
    public Object getValue() {
        return value;
    }

    @JSONField(name = "Value")
    public void setValue(Object value) {
        this.value = value;
    }
}
