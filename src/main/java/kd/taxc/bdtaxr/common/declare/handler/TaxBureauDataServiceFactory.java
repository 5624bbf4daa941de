package kd.taxc.bdtaxr.common.declare.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 按申报表类型取税局申报数据的保存处理；本应用没有登记处理类（由各税种应用提供），没有登记的类型返回 null
 */
public class TaxBureauDataServiceFactory {

    private static final Map<String, String> HANDLER_MAP = new HashMap<>();

    public static TaxBureauDataHandler createHandler(String templateType) {
        String className = HANDLER_MAP.get(templateType);
        return className == null ? null : TypesContainer.createInstance(className);
    }
}
