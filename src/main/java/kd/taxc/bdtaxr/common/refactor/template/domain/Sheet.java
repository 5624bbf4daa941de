/*
 * Serializable model of one spreadsheet sheet. It holds identity, name and index, dimensions,
 * frozen rows and columns, column widths, cells grouped by row, and an entity map. The collections
 * start empty, so the getters return non-null values unless a setter passes null. Rows are
 * appended through addRow in order, and the row list is returned directly for callers to read or
 * change.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * spreadjs的sheet页：名称、序号、行列数、冻结行列、列宽、按行排列的单元格及取数实体
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Position of the sheet within the workbook.
     */
    private int index;
    /**
     * Counts set by callers. They are not derived from rowList or colWidthList and can differ from
     * them.
     */
    private int rowNum;
    private int colNum;
    /**
     * Number of leading rows and columns kept frozen.
     */
    private int frozenRowCount;
    private int frozenColumnCount;
    /**
     * One width per column, in column order.
     */
    private List<Integer> colWidthList = new ArrayList<>();
    /**
     * The outer list holds the rows in order, and each inner list holds that row's cells.
     */
    private List<List<Cell>> rowList = new ArrayList<>();
    private Map<String, String> entityMap = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    public int getColNum() {
        return colNum;
    }

    public void setColNum(int colNum) {
        this.colNum = colNum;
    }

    public int getFrozenRowCount() {
        return frozenRowCount;
    }

    public void setFrozenRowCount(int frozenRowCount) {
        this.frozenRowCount = frozenRowCount;
    }

    public int getFrozenColumnCount() {
        return frozenColumnCount;
    }

    public void setFrozenColumnCount(int frozenColumnCount) {
        this.frozenColumnCount = frozenColumnCount;
    }

    public List<Integer> getColWidthList() {
        return colWidthList;
    }

    public void setColWidthList(List<Integer> colWidthList) {
        this.colWidthList = colWidthList;
    }

    /**
     * There is no setter, so rows change only through addRow or through the returned list.
     */
    public List<List<Cell>> getRowList() {
        return rowList;
    }

    /**
     * Adds the given list without copying, so later changes to it show up in the sheet.
     */
    public void addRow(List<Cell> row) {
        rowList.add(row);
    }

    public Map<String, String> getEntityMap() {
        return entityMap;
    }

    /**
     * Replaces the whole map rather than merging into it.
     */
    public void setEntityMap(Map<String, String> entityMap) {
        this.entityMap = entityMap;
    }
}
