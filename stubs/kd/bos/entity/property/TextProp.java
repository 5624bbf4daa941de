// Stand-in for the Kingdee platform's TextProp: a field property, chosen by the kind of its value.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
