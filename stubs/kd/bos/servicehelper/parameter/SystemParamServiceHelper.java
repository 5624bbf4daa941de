// Stand-in for the Kingdee platform's SystemParamServiceHelper: app parameters kept in the store as rows of
// bos_sys_appparam (appid, orgid, key, value), one row per app, org and parameter.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {

    private static final String APP_PARAM = "bos_sys_appparam";

    /** The parameter's value for the app and org; null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        Object orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        for (DynamicObject row : Store.find(APP_PARAM, new QFilter("appid", "=", param.getAppId()),
                new QFilter("orgid", "=", orgId), new QFilter("key", "=", key))) {
            return row.get("value");
        }
        return null;
    }

    /** Each org's parameters (org id as text to parameter key to value); an org with none is left out. */
    public static Map<String, Map<String, Object>> loadBatchAppParameterByOrgFromCache(AppParam param, List<Long> orgIds) {
        Map<String, Map<String, Object>> out = new HashMap<>();
        for (DynamicObject row : Store.find(APP_PARAM, new QFilter("appid", "=", param.getAppId()),
                new QFilter("orgid", "in", orgIds))) {
            out.computeIfAbsent(row.getString("orgid"), k -> new HashMap<>()).put(row.getString("key"), row.get("value"));
        }
        return out;
    }
}
