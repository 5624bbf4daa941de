// Stand-in for the Kingdee platform's Container: a panel holding controls (declared as "Container:a,b"), collapsed or not.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapse;
    private String[] itemKeys = new String[0];

    public Container(String key) {
        this.key = key;
    }

    public Container(String key, String itemKeys) {
        this(key);
        this.itemKeys = itemKeys.split(",");
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (String k : itemKeys) {
            items.add(view.getControl(k.trim()));
        }
        return items;
    }
}
