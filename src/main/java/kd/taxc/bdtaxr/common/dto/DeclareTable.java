package kd.taxc.bdtaxr.common.dto;

/**
 * 多模型申报表的主表与明细表实体
 */
public class DeclareTable {

    private String declareMainTable;
    private String declareDetailTable;

    public DeclareTable(String declareMainTable, String declareDetailTable) {
        this.declareMainTable = declareMainTable;
        this.declareDetailTable = declareDetailTable;
    }

    public String getDeclareMainTable() {
        return declareMainTable;
    }

    public String getDeclareDetailTable() {
        return declareDetailTable;
    }
}
