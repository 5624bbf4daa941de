// Stand-in for the Kingdee platform's TextProp: a text field with its length bounds.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

    private int maxLenth = 255;
    private int minLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

    public void setMinLenth(int minLenth) {
        this.minLenth = minLenth;
    }
}
