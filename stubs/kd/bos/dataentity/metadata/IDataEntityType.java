// Stand-in for the Kingdee platform's IDataEntityType: an entity type and its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    /** The type holding this one (an entry's bill); null for a main entity. */
    default IDataEntityType getParent() {
        return null;
    }
}
