/*
 * Serializable model of one spreadsheet cell. It holds the cell's sheet, row and column, a span
 * size defaulting to one by one, display text, style, span flag, entity id, comment and tip
 * settings. getCellKey returns the part of the text matched by StringUtil.getMatchContent and is
 * computed on each call.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * spreadjs单元格：位置（行、列、跨行、跨列）、文本（${实体#行#字段}为取数单元格）、样式、批注及单元格提示
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 行_列 */
    private String id;
    /**
     * Id of the sheet that holds this cell.
     */
    private String sheetId;
    /**
     * Position within the sheet. The id is meant to hold the same row and column as row_col, but
     * the setters do not keep the two in step.
     */
    private int row;
    private int col;
    /**
     * Row and column span default to 1, so a cell never set as merged covers only itself.
     */
    private int rowCount = 1;
    private int colCount = 1;
    /**
     * Raw cell text, which may contain the fetch placeholder that getCellKey reads.
     */
    private String text;
    private Style style;
    /**
     * Flag set separately from rowCount and colCount; nothing in this class keeps them consistent.
     */
    private boolean span;
    private String entityId;
    private String comment;
    private String cellTipMessage;
    /**
     * Boxed, so null means the tip setting was never given, which is distinct from false.
     */
    private Boolean enableCellTip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSheetId() {
        return sheetId;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * 单元格取数key：${key}里的内容
     */
    public String getCellKey() {
        // Derived from text each time rather than stored, so changing the text changes the key.
        return StringUtil.getMatchContent(text);
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public boolean isSpan() {
        return span;
    }

    public void setSpan(boolean span) {
        this.span = span;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCellTipMessage() {
        return cellTipMessage;
    }

    public void setCellTipMessage(String cellTipMessage) {
        this.cellTipMessage = cellTipMessage;
    }

    public Boolean getEnableCellTip() {
        return enableCellTip;
    }

    public void setEnableCellTip(Boolean enableCellTip) {
        this.enableCellTip = enableCellTip;
    }
}
