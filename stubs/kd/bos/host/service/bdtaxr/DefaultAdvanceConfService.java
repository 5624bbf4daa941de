// Part of the stand-in host (not a Kingdee class): replacement of the bdtaxr app's DefaultAdvanceConfService: the default fetch logic (advanced setting) of a rule's
// amount field, from the store's "bdtaxr_advanceconf_default" rows (rule entity, tax item number or empty, table,
// field, value); a row for the tax item wins over one for any item (no item); none gives no default (null).
package kd.bos.host.service.bdtaxr;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DefaultAdvanceConfService {

    public String getDefaultValue(String entityName, String itemNumber, String tableName, String fieldName) {
        List<DynamicObject> rows = Store.find("bdtaxr_advanceconf_default", new QFilter("entity", "=", entityName),
                new QFilter("table", "=", tableName), new QFilter("field", "=", fieldName));
        DynamicObject any = null;
        for (DynamicObject row : rows) {
            String item = row.getString("item");
            if (item != null && !item.isEmpty() && item.equals(itemNumber)) {
                return row.getString("value");
            }
            if ((item == null || item.isEmpty()) && any == null) {
                any = row;
            }
        }
        return any == null ? null : any.getString("value");
    }
}
