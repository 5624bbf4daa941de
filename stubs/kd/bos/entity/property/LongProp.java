// Stand-in for the Kingdee platform's LongProp: a field property, chosen by the kind of its value.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
}
