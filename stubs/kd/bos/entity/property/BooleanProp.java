// Stand-in for the Kingdee platform's BooleanProp: a field property, chosen by the kind of its value.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
