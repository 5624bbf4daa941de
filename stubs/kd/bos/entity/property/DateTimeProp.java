// Stand-in for the Kingdee platform's DateTimeProp: a field property, chosen by the kind of its value.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
}
