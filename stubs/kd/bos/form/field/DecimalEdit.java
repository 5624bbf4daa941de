// Stand-in for the Kingdee platform's DecimalEdit: a decimal field's control.
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {

    public DecimalEdit(String key) {
        super(key);
    }
}
