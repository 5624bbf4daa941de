// Stand-in for the Kingdee platform's form data model: a form's DynamicObject; a changed value is
// reported to the form's plugins (propertyChanged) unless the model is in its init.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

public class FormDataModel implements IDataModel {

    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;
    private final java.util.Set<String> changing = new java.util.HashSet<>();
    private Consumer<PropertyChangedArgs> listener = e -> { };

    public FormDataModel(String entity) {
        this.data = new DynamicObject(new DynamicObjectType(entity));
    }

    /** Base-data fields (field to base entity): an id set on an empty one takes the object from the store. */
    private final Map<String, String> references = new HashMap<>();

    public void declareReference(String key, String baseEntity) {
        references.put(key, baseEntity);
    }

    public void setListener(Consumer<PropertyChangedArgs> listener) {
        this.listener = listener;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    @Override
    public Object getValue(String key) {
        // an entry's field without a row is read at the entry's current row
        String entry = data.values().containsKey(key) ? null : findEntry(key);
        if (entry != null && getEntryCurrentRowIndex(entry) < data.getDynamicObjectCollection(entry).size()) {
            return data.getDynamicObjectCollection(entry).get(getEntryCurrentRowIndex(entry)).get(key);
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = findEntry(key);
        if (entry == null || row < 0) {
            return getValue(key);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        // an entry's field without a row is set at the entry's current row
        String entry = data.values().containsKey(key) ? null : findEntry(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = row >= 0 ? findEntry(key) : null;
        DynamicObject target = entry == null ? data : data.getDynamicObjectCollection(entry).get(row);
        Object old = target.get(key);
        Object converted = reference(old != null || !references.containsKey(key) ? old
                : new DynamicObject(new DynamicObjectType(references.get(key))), value);
        target.set(key, converted);
        if (same(old, converted)) {
            return;
        }
        dataChanged = true;
        // a field set back inside its own propertyChanged is not reported again
        if (initDepth == 0 && changing.add(key)) {
            try {
                listener.accept(new PropertyChangedArgs(getProperty(key),
                        new ChangeData[]{new ChangeData(row < 0 ? 0 : row, target, old, converted)}));
            } finally {
                changing.remove(key);
            }
        }
    }

    /** A base-data field given an id takes the referenced object from the store. */
    private static Object reference(Object old, Object value) {
        if (!(old instanceof DynamicObject) || value == null || value instanceof DynamicObject
                || !(value instanceof Number || value instanceof String)) {
            return value;
        }
        String entity = ((DynamicObject) old).getDynamicObjectType().getName();
        DynamicObject found = Store.byId(entity, value);
        if (found != null) {
            return found;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set("id", value instanceof String ? Long.valueOf((String) value) : ((Number) value).longValue());
        return ref;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Store.same(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return a == null ? b == null : a.equals(b);
    }

    private String findEntry(String key) {
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                    if (r.values().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        // a field no row carries yet: the entry the form's metadata declares it in ("entry.field")
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection
                    && Metadata.fields(data.getDynamicObjectType().getName(), e.getKey()).containsKey(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // In this stub the flag is ignored and the same object, entries included, always comes
        // back, whereas in the platform it asks for the entry rows to be loaded as well.
        return data;
    }

    @Override
    public kd.bos.entity.MainEntityType getDataEntityType() {
        // the entity's type from its stored rows and this form's data
        java.util.List<DynamicObject> rows = new java.util.ArrayList<>(Store.rows(data.getDynamicObjectType().getName()));
        rows.add(data);
        return kd.bos.entity.EntityMetadataCache.getDataEntityType(data.getDynamicObjectType().getName(), rows);
}

    /** A field of the header, or of an entry: the entry's property, whose parent is the entry's type. */
    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = data.getDynamicObjectType().getProperty(key);
        String entry = p == null ? findEntry(key) : null;
        DynamicObjectType entryType = entry == null ? null
                : getEntryEntity(entry).isEmpty() ? new DynamicObjectType(entry) : getEntryEntity(entry).get(0).getDynamicObjectType();
        if (entryType != null) {
            p = entryType.getProperty(key);
        }
        if (p == null) {
            DynamicProperty dp = new DynamicProperty();
            dp.setName(key);
            dp.setParent(entryType);
            p = dp;
        }
        return p;
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
