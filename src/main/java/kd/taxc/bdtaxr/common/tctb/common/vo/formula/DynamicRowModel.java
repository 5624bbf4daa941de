package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 动态行：模板的动态行设置（bdtaxr_template_dynrow）及取到的行数据，每行为 实体#行号#字段 到值的映射
 */
public class DynamicRowModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 动态行编号：实体#起始行 */
    private String dynRowNo;
    private List<Map<String, String>> rowList;

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public List<Map<String, String>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, String>> rowList) {
        this.rowList = rowList;
    }
}
