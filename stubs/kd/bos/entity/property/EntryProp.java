// Stand-in for the Kingdee platform's EntryProp: an entry (a collection of rows).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
}
