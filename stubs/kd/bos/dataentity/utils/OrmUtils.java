// Stand-in for the Kingdee platform's OrmUtils: the data entity type of a serialisable class, known by its name.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new DynamicObjectType(cls.getName());
    }
}
