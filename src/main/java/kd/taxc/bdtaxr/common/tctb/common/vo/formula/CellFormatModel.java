/*
 * Serializable holder for a single number: the count of decimal places a numeric cell shows, for
 * example 2 to display 1500.00.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.io.Serializable;

/**
 * 单元格格式：数值单元格显示的小数位数
 */
public class CellFormatModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private int scale;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
