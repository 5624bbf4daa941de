// Stand-in for the Kingdee platform's DcJsonSerializer: an object to its JSON map (the platform's property names),
// and a map read into the first of the types it was given.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.metadata.domainmodel.DomainModelBinder;

public class DcJsonSerializer {

    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    /**
     * The binder is dropped, so deserializeFromMap always throws here, unlike the platform.
     */
    public DcJsonSerializer(DomainModelBinder binder) {
        this.types = null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object obj, Object option) {
        return (Map<String, Object>) JSON.toJSON(obj);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object entity) {
        if (types == null || types.isEmpty()) {
            throw new IllegalStateException("no type to read the map as");
        }
        try {
            Class<?> cls = Class.forName(types.get(0).getName());
            return JSON.toJavaObject(new JSONObject(map), cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
