// Stand-in for the Kingdee platform's algo BooleanType: the type of a yes/no field.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BooleanType extends DataType {

    public BooleanType() {
        super("Boolean", "BOOLEAN");
    }
}
