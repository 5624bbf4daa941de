// Stand-in for the Kingdee platform's ControlFilter: the values a list's filter control holds for one field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final List<Object> value = new ArrayList<>();

    public ControlFilter(List<Object> value) {
        this.value.addAll(value);
    }

    public List<Object> getValue() {
        return value;
    }
}
