/*
 * Maps a declaration type id to the class name of its save-check handler and builds that class by
 * name through TypesContainer, so callers get a TaxDeclareCheckHandler without naming the
 * implementations.
 */
package kd.taxc.bdtaxr.common.refactor.declare.savecheck;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class TaxDeclareCheckFactory {

    private static String DEFAULT_TYPE = "defaultType";

    /**
     * Type id to fully qualified handler class name, filled once in the static block below.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        handlerMap.put(DEFAULT_TYPE, "kd.taxc.bdtaxr.common.refactor.declare.savecheck.DefaultTaxDeaclareCheck");
        handlerMap.put("qysdsjb", "kd.taxc.bdtaxr.common.refactor.declare.savecheck.QysdsTaxDeclareCheckImpl");
        handlerMap.put("qysdsnb", "kd.taxc.bdtaxr.common.refactor.declare.savecheck.QysdsNbDeclareCheckImpl");
        handlerMap.put("qtsf_tysbb", "kd.taxc.bdtaxr.common.refactor.declare.savecheck.QtsfTysbbDeclareCheckImpl");
        handlerMap.put("qtsf_fsstysbb", "kd.taxc.bdtaxr.common.refactor.declare.savecheck.QtsfFssTysbbDeclareCheckImpl");
        handlerMap.put("ccxws", "kd.taxc.bdtaxr.common.refactor.declare.savecheck.CcxwsDeclareCheckImpl");
    }

    public static TaxDeclareCheckHandler createHandler(String typeId){
        // Any id without an entry, null included, falls back to the default handler; for example
        // "qysdsnb" yields QysdsNbDeclareCheckImpl while "xyz" yields DefaultTaxDeaclareCheck.
        String className = handlerMap.getOrDefault(typeId, handlerMap.get(DEFAULT_TYPE));
        if (className == null) {
            throw new RuntimeException(ResManager.loadKDString("对应的接口没有实现","TaxDeclareCheckFactory_0","taxc-bdtaxr-common",new Object[0]));
        }
        // The cast throws ClassCastException if the named class does not implement
        // TaxDeclareCheckHandler.
        TaxDeclareCheckHandler declareCheckHandler = (TaxDeclareCheckHandler) TypesContainer.createInstance(className);
        return declareCheckHandler;
    }
}
