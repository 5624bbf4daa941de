// Stand-in for the Kingdee platform's import entity mapping: the entity the imported rows are read as.
package kd.bos.form.plugin.impt;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class ImportEntityMapping {

    private final String entityNumber;

    public ImportEntityMapping(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
