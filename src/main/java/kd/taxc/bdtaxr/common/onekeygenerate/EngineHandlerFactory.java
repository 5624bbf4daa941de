/*
 * Picks the handler for a declaration template key. A static table maps each key to a fully
 * qualified handler class name, and createHandler resolves that name to an instance through
 * TypesContainer. Several keys share one class, e.g. zzsybnsr_ybhz, zzsybnsr_hz_zjg and
 * zzsybnsr_yz_zjg all map to YbhzHandler. The table is filled once in the static block and only
 * read in createHandler.
 */
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class EngineHandlerFactory {

    /**
     * Class names are resolved only when requested, so a misspelled name fails at the first
     * createHandler call for its key, not at class load.
     */
    private static Map<String,String> handlerMap = new HashMap<>();

    static {
        handlerMap.put("zzsybnsr","kd.taxc.tcvat.business.service.onekeygenerate.handler.YbnsrHandler");
        handlerMap.put("zzsybnsr_yz_fzjg","kd.taxc.tcvat.business.service.onekeygenerate.handler.YbnsrHandler");
        handlerMap.put("zzsxgmnsr","kd.taxc.tcvat.business.service.onekeygenerate.handler.XgmnsrHandler");
        handlerMap.put("zzsybnsr_ybhz","kd.taxc.tcvat.business.service.onekeygenerate.handler.YbhzHandler");
        handlerMap.put("zzsybnsr_hz_zjg","kd.taxc.tcvat.business.service.onekeygenerate.handler.YbhzHandler");
        handlerMap.put("zzsybnsr_yz_zjg","kd.taxc.tcvat.business.service.onekeygenerate.handler.YbhzHandler");
        handlerMap.put("qysdsnb","kd.taxc.tccit.business.onekeygenerate.handler.QysdsnbHandler");
        handlerMap.put("qysdsjb","kd.taxc.tccit.business.onekeygenerate.handler.QysdsjbHandler");
        handlerMap.put("qysds_hdzs_jb","kd.taxc.tccit.business.onekeygenerate.handler.QysdsjbHandler");

        handlerMap.put("yhs","kd.taxc.tcsd.formplugin.taxdeclare.YhsHandler");
        handlerMap.put("xfs","kd.taxc.tcct.formplugin.onekeygenerate.handler.TcctOKGHandler");
        handlerMap.put("xfsjypf","kd.taxc.tcct.formplugin.onekeygenerate.handler.TcctOKGHandler");

        handlerMap.put("qhjtydbs","kd.taxc.tcvvt.business.monthly.MonthlyHandler");
    }

    public  static  EngineHandler createHandler(String template){
        String className = handlerMap.get(template);
        // An unknown or null template gives a RuntimeException whose localized message names the
        // template, the cluster and the app, in that order.
        if (className == null){
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s: %3$s未找到", "EngineHandlerFactory_0", "taxc-bdtaxr-common", new Object[0]), template, clusterName, appName));
        }
        // The instance is obtained from TypesContainer by class name; the cast throws
        // ClassCastException if that class does not implement EngineHandler.
        return (EngineHandler) TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
