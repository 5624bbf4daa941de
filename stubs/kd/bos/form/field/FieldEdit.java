// Stand-in for the Kingdee platform's FieldEdit: a field's editor, with its required (must input) state.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        this.key = key;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
