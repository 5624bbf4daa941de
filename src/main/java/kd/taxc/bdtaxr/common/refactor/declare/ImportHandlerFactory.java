/*
 * Maps template type codes to handler class names in a table filled once, at class load, and then
 * builds a handler on each call. An unknown type gets an anonymous handler that uses only the
 * interface defaults. The zdsy marker yields an anonymous subclass of
 * AbstractTrasStaffImportHandlerImpl, and every other entry is created by class name through
 * TypesContainer.
 */
package kd.taxc.bdtaxr.common.refactor.declare;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.common.refactor.declare.impl.AbstractTrasStaffImportHandlerImpl;
import kd.taxc.bdtaxr.common.taxdeclare.constant.ImportDataConstant;

/**
 * 按模板类型创建申报表Excel导入处理器，未登记的类型按通用规则导入
 */
public class ImportHandlerFactory {

    private static final String IMPL = "kd.taxc.bdtaxr.common.refactor.declare.impl.";

    private static final String TRAS_STAFF = "zdsy";

    /**
     * The map is written only in the static block, so createHandler always reads a fixed table.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        // All financial types from ImportDataConstant share FinanceImportHandlerImpl. A later put
        // with the same key would replace the earlier entry.
        for (String type : ImportDataConstant.getFinancialTypes()) {
            handlerMap.put(type, IMPL + "FinanceImportHandlerImpl");
        }
        handlerMap.put("latqs", IMPL + "LatqsImportServiceImpl");
        handlerMap.put("latwp", IMPL + "LatwpImportServiceImpl");
        handlerMap.put("latyj", IMPL + "LatyjImportServiceImpl");
        handlerMap.put("kjqysds", IMPL + "KjqysdsImportServiceImpl");
        handlerMap.put("qtsf_tysbb", IMPL + "QtsftysbbImportServiceImpl");
        handlerMap.put("qtsf_fsstysbb", IMPL + "QtsffsstysbbImportServiceImpl");
        handlerMap.put("szys_a", IMPL + "SzysAImportServiceImpl");
        handlerMap.put("szys_b", IMPL + "SzysBImportServiceImpl");
        handlerMap.put("qhjtydbs", IMPL + "QhMonthlyImportHandlerImpl");
        handlerMap.put("qysdsjb", IMPL + "QysdsJbImportServiceImpl");
        // 重点税源月报、季报：基类即完整规则
        handlerMap.put("zdsybs_yd", TRAS_STAFF);
        handlerMap.put("zdsybs_jd", TRAS_STAFF);
    }

    public static ImportExcelHandler createHandler(String templateType) {
        // A null or unregistered templateType finds no entry and falls through to the default
        // handler.
        String className = handlerMap.get(templateType);
        if (className == null) {
            return new ImportExcelHandler() {
            };
        }
        // zdsy is a marker rather than a class name, so it must be caught here; passing it to
        // TypesContainer would fail.
        if (TRAS_STAFF.equals(className)) {
            return new AbstractTrasStaffImportHandlerImpl() {
            };
        }
        return TypesContainer.createInstance(className);
    }
}
