// Stand-in for the Kingdee platform's ParameterReader: a bill's parameters (bos_billparameter rows by form id).
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ParameterReader {

    /** The bill's parameter row (submitandaudit, ...), or null when none is set. */
    public static DynamicObject getBillParameter(String formId) {
        return Store.find("bos_billparameter", new QFilter("formid", "=", formId)).stream().findFirst().orElse(null);
    }
}
