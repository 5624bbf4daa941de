// Stand-in for the Kingdee platform's BasedataEdit: a base-data field's control; before its F7 list opens the
// listeners may change the list's show parameter (its filters).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        this.key = key;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the F7 list of the field: the listeners see its show parameter, which is returned. */
    public ListShowParameter openF7(ListShowParameter parameter) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, parameter);
        listeners.forEach(l -> l.beforeF7Select(e));
        return parameter;
    }
}
