// Stand-in for the Kingdee platform's IntegerProp: a whole-number field.
package kd.bos.entity.property;

public class IntegerProp extends DecimalProp {

    public IntegerProp() {
        setScale(0);
    }
}
