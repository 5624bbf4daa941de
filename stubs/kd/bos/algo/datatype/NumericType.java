// Stand-in for the Kingdee platform's algo NumericType: the type of a number field (integer, long, decimal).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class NumericType extends DataType {

    public NumericType(String name, String sqlType) {
        super(name, sqlType);
    }
}
