// Stand-in for the Kingdee platform's IDataEntityProperty: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    /** The database column; empty for properties that are not stored in a column (entries). */
    String getAlias();

    LocaleString getDisplayName();
}
