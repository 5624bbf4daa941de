// Stand-in for the Kingdee platform's EntityMetadataCache: an entity's type by its number (its properties come
// from the data the store holds for it).
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
