// Stand-in for the Kingdee platform's LargeTextProp: a multi-line text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
