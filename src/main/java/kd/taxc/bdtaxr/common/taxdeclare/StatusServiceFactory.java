/*
 * Maps a declare template type to the class name of its step-status service and returns an
 * instance from the platform type container. Unknown types and classes that are not on the
 * classpath both give null, so callers must handle null.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 按申报模板类型取分步申报的步骤状态服务，实现在各申报应用中；未部署该应用或该类型不分步时返回null
 */
public class StatusServiceFactory {

    /**
     * Filled once in the static block; xfs and xfsjypf map to the same service class.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>();

    static {
        SERVICE_MAP.put("xfs", "kd.taxc.tcct.business.declare.XfsStatusService");
        SERVICE_MAP.put("xfsjypf", "kd.taxc.tcct.business.declare.XfsStatusService");
        SERVICE_MAP.put("zzsyjskb", "kd.taxc.tcvat.business.service.prepay.PrepayStatusService");
        SERVICE_MAP.put("qysdsjb", "kd.taxc.tccit.business.declare.QysdsjbStatusService");
        SERVICE_MAP.put("qysdsnb", "kd.taxc.tccit.business.declare.QysdsnbStatusService");
    }

    public static IStatusService getService(String templateType) {
        String className = SERVICE_MAP.get(templateType);
        if (className == null) {
            return null;
        }
        try {
            // This is only a presence check: ClassNotFoundException means the owning app is
            // absent, and null is returned.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (IStatusService) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
