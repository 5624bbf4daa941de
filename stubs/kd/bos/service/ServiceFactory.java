// Stand-in for the Kingdee platform's ServiceFactory: the platform services by interface; an unknown one fails.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.host.service.AppLogService;
import kd.bos.log.api.ILogService;

public class ServiceFactory {

    private static final Map<Class<?>, Supplier<?>> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ILogService.class, AppLogService::new);
        SERVICES.put(ICodeRuleService.class, ICodeRuleService::new);
    }

    public static <T> T getService(Class<T> type) {
        Supplier<?> supplier = SERVICES.get(type);
        if (supplier == null) {
            throw new IllegalStateException("no service " + type.getName() + " in the stand-in host");
        }
        return type.cast(supplier.get());
    }
}
