// Stand-in for the Kingdee platform's algo StringType: the type of a text field.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    public StringType() {
        super("String", "VARCHAR");
    }
}
