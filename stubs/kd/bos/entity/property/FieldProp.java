// Stand-in for the Kingdee platform's FieldProp: a field property, chosen by the kind of its value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
}
