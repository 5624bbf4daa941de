// Stand-in for the Kingdee platform's DcJsonSerializer: reads a map into the first of the types it was given.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DcJsonSerializer {

    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Map<String, Object> map, Object entity) {
        try {
            Class<?> cls = Class.forName(types.get(0).getName());
            return JSON.toJavaObject(new JSONObject(map), cls);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
