package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

/**
 * 按申报表类型取页面数据处理；本应用没有登记按类型的处理（由各税种应用提供），其他类型不做处理
 */
public class TaxDeclareDataHandlerFactory {

    private static final TaxDeclareDataHandler DEFAULT_HANDLER = new TaxDeclareDataHandler() {
    };

    private static final Map<String, String> HANDLER_MAP = new HashMap<>();

    public static TaxDeclareDataHandler createHandler(String templateType) {
        String className = HANDLER_MAP.get(templateType);
        return className == null ? DEFAULT_HANDLER : TypesContainer.createInstance(className);
    }
}
