/*
 * Pairs the main and detail entity names of a multi-model declaration; both are set in the
 * constructor and have no setters.
 */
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

    /**
     * 主表实体（海外底稿按模型加载主表数据时用）
     */
    public String getMainTable() {
        return declareMainTable;
    }
}
