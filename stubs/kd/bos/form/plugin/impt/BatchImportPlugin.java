// Stand-in for the Kingdee platform's BatchImportPlugin: its save writes each imported bill to the in-memory
// store under the import's entity (a nested object is a base-data reference, an array an entry).
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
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
import kd.bos.host.Store;

public class BatchImportPlugin {

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject obj = toObject(billFormId, row.getData());
            Store.save(billFormId, obj);
            ids.add(obj.getPkValue());
            HostLog.record("saved " + billFormId + " id=" + obj.getPkValue());
            logger.log(row.getStartIndex(), "").pass();
        }
        return ApiResult.success(ids);
    }

    /** Lets the host run save as the import does. */
    public ApiResult runSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        return save(rowdatas, logger);
    }

    static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONObject) {
                v = toObject("", (JSONObject) v);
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
