// Stand-in for the Kingdee platform's BasedataEdit: a base-data field's control (its F7 opens a list of the base
// entity); before its F7 list opens the listeners may change the list's show parameter (its filters) or cancel.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private String baseEntityId;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public BasedataEdit(String key, String baseEntityId) {
        super(key);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }

    /** The user opens the F7 list of the field: the listeners see its show parameter, which is returned. */
    public ListShowParameter openF7(ListShowParameter parameter) {
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, parameter);
        // Cancel is not checked here; the platform opens no list once a listener cancels.
        listeners.forEach(l -> l.beforeF7Select(e));
        return parameter;
    }
}
