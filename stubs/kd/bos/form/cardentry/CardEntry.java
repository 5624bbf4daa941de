// Stand-in for the Kingdee platform's CardEntry: a card-style entry control; custom cell properties kept per row.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.host.HostLog;

public class CardEntry extends Control {

    private final Map<Integer, Map<String, Object>> rowProperties = new HashMap<>();

    public CardEntry(String key) {
        setKey(key);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        rowProperties.computeIfAbsent(row, r -> new HashMap<>()).putAll(properties);
        HostLog.record("card entry " + key + " row " + row + " properties " + properties);
    }

    public Map<String, Object> getCustomProperties(int row) {
        return rowProperties.getOrDefault(row, new HashMap<>());
    }
}
