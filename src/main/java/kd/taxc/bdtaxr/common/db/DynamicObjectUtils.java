/*
 * Converts a DynamicObject data package to JSON text and back. serializeDynamicObjToStr walks the
 * values recursively through toMap: a nested single object becomes a map tagged with its entity
 * type name under "entity", a collection becomes an array of row maps, and a Date becomes
 * "yyyy-MM-dd HH:mm:ss" text. serializeToDataEntity reverses this. It builds an empty object from
 * the form's metadata, then fill and value rebuild each entry: tagged maps become DynamicObjects,
 * arrays become collections whose row type is named after the key, and timestamp-shaped strings
 * become Dates.
 */
package kd.taxc.bdtaxr.common.db;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 数据包与JSON互转：基础资料写作其数据（带实体编码 entity），分录写作行数组，日期写作 yyyy-MM-dd HH:mm:ss
 */
public class DynamicObjectUtils {

    /**
     * Tag key written only for nested references; on reading it is dropped only when it equals the
     * receiving object's own type name, otherwise it is set like any property.
     */
    private static final String ENTITY = "entity";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String serializeDynamicObjToStr(DynamicObject obj) {
        // DisableCircularReferenceDetect makes fastjson write each repeated map in full instead of
        // a "$ref" placeholder, so the text can be parsed back without reference resolution.
        return JSON.toJSONString(toMap(obj, false), SerializerFeature.DisableCircularReferenceDetect);
    }

    /**
     * reference is true only for nested single objects, so the top level and collection rows never
     * carry the entity tag; the LinkedHashMap keeps the property order that values() yields.
     */
    private static Map<String, Object> toMap(DynamicObject obj, boolean reference) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (reference) {
            map.put(ENTITY, obj.getDynamicObjectType().getName());
        }
        obj.values().forEach((k, v) -> {
            if (v instanceof DynamicObject) {
                map.put(k, toMap((DynamicObject) v, true));
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(toMap(r, false)));
                map.put(k, rows);
            } else if (v instanceof Date) {
                // A new SimpleDateFormat per value, because SimpleDateFormat instances are not
                // thread-safe and this method is static.
                map.put(k, new SimpleDateFormat(DATE_FORMAT).format((Date) v));
            } else {
                map.put(k, v);
            }
        });
        return map;
    }

    /** 由JSON还原实体（formId）的数据包 */
    public static DynamicObject serializeToDataEntity(String json, String formId) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        fill(obj, JSON.parseObject(json));
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            // Example: a nested map {"entity":"bd_org",...} filled into an object typed "bd_org"
            // skips the tag; a mismatching tag would be passed to set as a property.
            if (ENTITY.equals(e.getKey()) && obj.getDynamicObjectType().getName().equals(e.getValue())) {
                continue;
            }
            obj.set(e.getKey(), value(e.getKey(), e.getValue()));
        }
    }

    private static Object value(String key, Object v) {
        if (v instanceof JSONObject) {
            JSONObject ref = (JSONObject) v;
            // The reference's type is built only from its name, not loaded from metadata, and fill
            // recurses so deeper references are rebuilt the same way.
            DynamicObject obj = new DynamicObject(new DynamicObjectType(ref.getString(ENTITY) == null ? "" : ref.getString(ENTITY)));
            fill(obj, ref);
            return obj;
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object item : (JSONArray) v) {
                // Each row's type takes the JSON key as its name, so an array under "entryentity"
                // yields rows typed "entryentity"; every element is cast to JSONObject, and a
                // plain value in the array throws ClassCastException.
                DynamicObject row = new DynamicObject(new DynamicObjectType(key));
                fill(row, (JSONObject) item);
                rows.add(row);
            }
            return rows;
        }
        if (v instanceof Integer) {
            // Integers are widened to Long so id-like fields come back as long values.
            return ((Integer) v).longValue();
        }
        // Only text matching the exact shape four digits, dash, two, dash, two, space, then
        // hh:mm:ss is parsed; if parsing fails the original text is kept.
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            try {
                return new SimpleDateFormat(DATE_FORMAT).parse((String) v);
            } catch (ParseException ignored) {
                return v;
            }
        }
        // Doubles go through BigDecimal.valueOf, which uses the double's shortest text, so 0.1
        // becomes exactly 0.1; Boolean, Long, BigDecimal and other strings pass through unchanged.
        return v instanceof Double ? BigDecimal.valueOf((Double) v) : v;
    }
}
