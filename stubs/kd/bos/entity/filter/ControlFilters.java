// Stand-in for the Kingdee platform's ControlFilters: a list's filter control values by field.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

public class ControlFilters {

    private final Map<String, ControlFilter> filters = new HashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
