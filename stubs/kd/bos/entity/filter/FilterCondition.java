// Stand-in for the Kingdee platform's FilterCondition: the rows of a filter (as a filter grid holds them).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    @JSONField(name = "FilterRow")
    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    @JSONField(name = "FilterRow")
    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
