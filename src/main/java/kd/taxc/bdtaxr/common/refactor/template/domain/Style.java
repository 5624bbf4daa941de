/*
 * Holds one spreadjs cell style as a plain serializable bean: a named style, alignment, lock flag,
 * number format, font, four border descriptions and two colours. Every member is a field with a
 * getter and setter and no logic, so a setter's value comes back unchanged from its getter.
 * Wrapper types are used throughout, so any property can be null when it was never set.
 */
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.io.Serializable;
import java.util.Map;

/**
 * spreadjs单元格样式：命名样式名、水平/垂直对齐、锁定、格式、字体、边框及前景/背景色
 */
public class Style implements Serializable {

    /**
     * Fixed at 1L so serialized Style instances stay readable after compatible field changes;
     * changing it breaks reading older instances.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * The accessors are spelled gethAlign/sethAlign, and getvAlign/setvAlign for vAlign, so bean
     * introspection names the properties hAlign and vAlign, matching the fields.
     */
    private Integer hAlign;
    private Integer vAlign;
    private Boolean locked;
    private String formatter;
    private String font;
    /**
     * The border Maps are raw and have no typed keys, so any key shape passes through as it is.
     */
    private Map borderLeft;
    private Map borderRight;
    private Map borderTop;
    private Map borderBottom;
    private String backColor;
    private String foreColor;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer gethAlign() {
        return hAlign;
    }

    public void sethAlign(Integer hAlign) {
        this.hAlign = hAlign;
    }

    public Integer getvAlign() {
        return vAlign;
    }

    public void setvAlign(Integer vAlign) {
        this.vAlign = vAlign;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public Map getBorderLeft() {
        return borderLeft;
    }

    public void setBorderLeft(Map borderLeft) {
        this.borderLeft = borderLeft;
    }

    public Map getBorderRight() {
        return borderRight;
    }

    public void setBorderRight(Map borderRight) {
        this.borderRight = borderRight;
    }

    public Map getBorderTop() {
        return borderTop;
    }

    public void setBorderTop(Map borderTop) {
        this.borderTop = borderTop;
    }

    public Map getBorderBottom() {
        return borderBottom;
    }

    public void setBorderBottom(Map borderBottom) {
        this.borderBottom = borderBottom;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
