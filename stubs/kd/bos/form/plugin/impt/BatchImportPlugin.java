// Stand-in for the Kingdee platform's BatchImportPlugin: the import runs beforeSave (a plugin may log rows as failed
// and drop them), then save, which writes each imported bill to the in-memory store under the import's entity
// (a nested object is a base-data reference, found by number when the entity declares the field's base entity;
// an array an entry) and returns per bill its id and success.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.HostLog;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BatchImportPlugin {

    private String billFormId;
    protected ImportContext ctx;

    /** The fields that identify an imported bill. */
    public String getDefaultKeyFields() {
        return "number";
    }

    /** Before the rows are saved: checks that may drop rows. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The app the import runs in. */
    public void setAppId(String appId) {
        this.ctx = new ImportContext(appId, billFormId);
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> results = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject obj = toObject(billFormId, row.getData());
            Store.save(billFormId, obj);
            Map<String, Object> result = new HashMap<>();
            result.put("id", obj.getPkValue());
            result.put("success", true);
            results.add(result);
            HostLog.record("saved " + billFormId + " id=" + obj.getPkValue());
            logger.log(row.getStartIndex(), "").pass();
        }
        return ApiResult.success(results);
    }

    /** Lets the host run the import: beforeSave, then save. */
    public ApiResult runSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (ctx == null) {
            ctx = new ImportContext(null, billFormId);
        }
        rowdatas.forEach(r -> r.setEntityMapping(new ImportEntityMapping(billFormId)));
        beforeSave(rowdatas, logger);
        return save(rowdatas, logger);
    }

    static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                JSONObject field = Metadata.fields(entity, null).get(e.getKey());
                String base = field == null ? null : field.getString("baseEntity");
                List<DynamicObject> found = base == null || !((JSONObject) v).containsKey("number") ? new ArrayList<>()
                        : Store.find(base, new QFilter("number", "=", ((JSONObject) v).getString("number")));
                v = found.isEmpty() ? toObject(base == null ? "" : base, (JSONObject) v) : found.get(0);
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object item : (JSONArray) v) {
                    rows.add(toObject(e.getKey(), (JSONObject) item));
                }
                v = rows;
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }
}
