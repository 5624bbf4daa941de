// Stand-in for the Kingdee platform's DecimalProp: a field property, chosen by the kind of its value.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
