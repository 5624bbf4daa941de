/*
 * Reads application parameters from the platform's cached parameter store for one application and
 * one or more organizations. The application number is first resolved to an app id through the
 * metadata cache. That id and an org are packed into an AppParam, and the named key is looked up.
 * The single-org overload without an org uses the org of the current request. The batch variant
 * loads every parameter for many orgs in one call and keeps only the requested key per org. The
 * two boolean helpers read specific switches through the single-org lookup.
 */
package kd.taxc.bdtaxr.common.util.param;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 系统参数工具类
 */
public class SystemParamUtil {

    private static final Log logger = LogFactory.getLog(SystemParamUtil.class);


    /**
     * 获取应用参数
     *
     * @param appNumber 应用编码
     * @param paramKey  参数标识
     * @return 参数值
     */
    public static Object getAppParameter(String appNumber, String paramKey) {
        // The org is taken from the current request context, so this overload only ever reads the
        // value for the caller's own org.
        long orgId = RequestContext.get().getOrgId();
        return getAppParameter(appNumber, paramKey, orgId);
    }

    /**
     * 获取应用参数
     *
     * @param appNumber 应用编码
     * @param paramKey  参数标识
     * @param orgId     当前组织id
     * @return 参数值
     */
    public static Object getAppParameter(String appNumber, String paramKey, long orgId) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(apm, paramKey);
    }

    /**
     * 根据组织的集合，参数标识获取系统参数
     *
     * @param appNumber
     * @param paramKey
     * @return
     */
    public static Map<Long, Object> getAppParameterBatch(String appNumber, String paramKey, List<Long> orgIds) {
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        String appId = appInfo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        // The cache result is keyed by org id as a string, and each inner map holds that org's
        // parameters by key.
        Map<String, Map<String, Object>> orgFromCache = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(apm, orgIds);
        Map<Long, Object> map = new HashMap<>();
        if (orgFromCache != null) {
            for (Map.Entry<String, Map<String, Object>> entry : orgFromCache.entrySet()) {
                String k = entry.getKey();
                Map<String, Object> v = entry.getValue();
                // Entries with a null key or a null parameter map are skipped. An org whose map
                // lacks paramKey still gets an entry, with a null value.
                if (v != null && k != null) {
                    try {
                        // A key that Long.parseLong rejects is logged and skipped, so the returned
                        // map can hold fewer orgs than were asked for.
                        map.put(Long.parseLong(k), v.get(paramKey));
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 是否0申报
     *
     * @param appNumber 应用编码
     * @param paramKey  参数标识
     * @param orgId     当前组织id
     * @return 参数值
     */
    public static boolean getZeroDeclareParameter(String appNumber, String paramKey, long orgId) {
        boolean zeroDclare = false;
        // A blank application number gives false without any lookup.
        if (StringUtil.isBlank(appNumber)) {
            return false;
        }
        Object sysParams = getAppParameter(appNumber, paramKey, orgId);
        // A null value counts as false. A non-null value must be a Boolean, because the cast is
        // done without a type check.
        if (sysParams != null && (Boolean) sysParams) {
            zeroDclare = true;
        }
        return zeroDclare;
    }

    /**
     * 是否海外税申报
     *
     * @param orgId
     * @return
     */
    public static boolean isOverseasTaxOrg(Long orgId) {
        boolean isEnable = false;
        // 海外税
        Object overseasTax = getAppParameter("tctb", "enableoverseastax", orgId);
        // Any value that is not a Boolean, including null, counts as disabled.
        if (overseasTax instanceof Boolean) {
            if ((boolean) overseasTax) {
                isEnable = true;
            }
        }
        return isEnable;
    }


}
