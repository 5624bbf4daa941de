// Stand-in for the Kingdee platform's PackageDataEvent: a list cell being formatted (its column, row and shown text;
// fields whose hyperlink is off in this row).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private Object formatValue;
    private final Set<String> noLinkKey = new HashSet<>();

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
