// Part of the stand-in host (not a Kingdee class): what an entity's data cannot carry (display names, combo
// items, required fields, decimal scale, referenced entity, columns), declared by a scenario's "metadata" or a test.
// {"tcvat_nsrxx": {"name": "增值税纳税信息", "fields": {"taxlimit": {"type": "combo", "name": "纳税期限",
//   "items": {"month": "按月"}}, "entryentity.amount": {"type": "decimal", "scale": 2}}}}
package kd.bos.host;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

public final class Metadata {

    private static final Map<String, JSONObject> ENTITIES = new LinkedHashMap<>();

    private Metadata() {
    }

    public static synchronized void clear() {
        ENTITIES.clear();
    }

    /** Adds the entities of a "metadata" block; a later declaration of an entity replaces the earlier. */
    public static synchronized void load(JSONObject metadata) {
        if (metadata != null) {
            metadata.forEach((entity, spec) -> ENTITIES.put(entity, (JSONObject) spec));
        }
    }

    public static synchronized boolean declared(String entity) {
        return ENTITIES.containsKey(entity);
    }

    public static synchronized String entityName(String entity) {
        JSONObject spec = ENTITIES.get(entity);
        return spec == null ? null : spec.getString("name");
    }

    /** The entity whose table this one shares (an extended bill), or null. */
    public static synchronized String inherits(String entity) {
        JSONObject spec = ENTITIES.get(entity);
        return spec == null ? null : spec.getString("inherits");
    }

    public static synchronized String tableName(String entity) {
        JSONObject spec = ENTITIES.get(entity);
        return spec != null && spec.getString("table") != null ? spec.getString("table") : "t_" + entity;
    }

    /**
     * The fields declared for a type: a main entity by its number, an entry by "number.entry"
     * (declared as "entry.field" under the entity).
     */
    public static synchronized Map<String, JSONObject> fields(String entity, String entry) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        JSONObject spec = ENTITIES.get(entity);
        JSONObject fields = spec == null ? null : spec.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                int dot = key.indexOf('.');
                if (entry == null && dot < 0) {
                    out.put(key, fields.getJSONObject(key));
                } else if (entry != null && dot > 0 && key.substring(0, dot).equals(entry)) {
                    out.put(key.substring(dot + 1), fields.getJSONObject(key));
                }
            }
        }
        return out;
    }

    /** Makes the property a field declaration describes. */
    public static DynamicProperty property(String name, JSONObject spec) {
        String type = spec.getString("type") == null ? "text" : spec.getString("type");
        DynamicProperty p;
        switch (type) {
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = spec.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, text) -> combo.getComboItems().add(new ValueMapItem(null, value, new LocaleString(String.valueOf(text)))));
                }
                p = combo;
                break;
            case "decimal":
            case "integer":
                DecimalProp dec = "integer".equals(type) ? new IntegerProp() : new DecimalProp();
                dec.setScale(spec.getIntValue("scale"));
                dec.setPrecision(spec.containsKey("precision") ? spec.getIntValue("precision") : 23);
                dec.setMin(spec.getBigDecimal("min"));
                dec.setMax(spec.getBigDecimal("max"));
                p = dec;
                break;
            case "basedata":
            case "org":
            case "mulbasedata":
                BasedataProp ref = "org".equals(type) ? new OrgProp() : new BasedataProp();
                if (ref instanceof OrgProp) {
                    ((OrgProp) ref).setOrgFunc(spec.getString("orgFunc"));
                }
                ref.setBaseEntityId(spec.getString("baseEntity"));
                if (spec.getString("displayProp") != null) {
                    ref.setDisplayProp(spec.getString("displayProp"));
                }
                if ("mulbasedata".equals(type)) {
                    MulBasedataProp mul = new MulBasedataProp();
                    mul.setBaseEntityId(ref.getBaseEntityId());
                    mul.setDisplayProp(ref.getDisplayProp());
                    p = mul;
                } else {
                    p = ref;
                }
                break;
            case "date":
                DateTimeProp date = new DateTimeProp();
                if (spec.getString("format") != null) {
                    date.setDateFormat(spec.getString("format"));
                }
                p = date;
                break;
            case "boolean":
                p = new BooleanProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "entry":
                p = new EntryProp();
                break;
            case "largetext":
                p = new LargeTextProp();
                break;
            default:
                TextProp text = new TextProp();
                text.setMaxLenth(spec.containsKey("maxLength") ? spec.getIntValue("maxLength") : 255);
                text.setMinLenth(spec.getIntValue("minLength"));
                p = text;
        }
        p.setName(name);
        if (spec.getString("name") != null) {
            p.setDisplayName(new LocaleString(spec.getString("name")));
        }
        if (spec.containsKey("alias")) {
            p.setAlias(spec.getString("alias"));
        }
        if (p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(spec.getBooleanValue("mustInput"));
            ((FieldProp) p).setDefaultValue(spec.get("default"));
        }
        return p;
    }
}
