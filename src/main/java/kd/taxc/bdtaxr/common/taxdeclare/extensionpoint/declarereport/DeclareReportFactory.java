/*
 * Resolves a declare report type id to a DeclareReportService by looking up a fully qualified
 * class name in a static map and asking TypesContainer to instantiate it. The map is filled once
 * in the static block when the class loads. Afterwards only createHandler reads it. Several ids
 * share one implementation class. Class names are plain strings, so a name that cannot be loaded
 * shows up only when createHandler is called for that id, not when this class loads.
 */
package kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;

/**
 * @Description 申报报告工厂类
 */
public class DeclareReportFactory {
    // 处理类映射
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        // HashMap keys match exactly and case-sensitively, so each caller must pass the id spelled
        // just as it is put here.
        handlerMap.put("sdsjt_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.SdsjtDeclareReportServiceImpl");
        handlerMap.put("sdsjt_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.SdsjtDeclareReportServiceImpl");
        handlerMap.put("jtysbbd_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.JtysbbdDeclareReportServiceImpl");
        handlerMap.put("jtysbbd_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.JtysbbdDeclareReportServiceImpl");
        //减免税政策明细
        handlerMap.put("rdesd_yhmx", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.DiscountsInfoDeclareReportServiceImpl");

        //境外
        handlerMap.put("Overseas_VAT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.OverseasDeclareReportServiceImpl");
        // Overseas_VAT, Overseas_CIT and USA_CIT all route to one class. The factory passes no
        // typeId to the instance, so that class gets no hint from here of which id chose it.
        handlerMap.put("Overseas_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.OverseasDeclareReportServiceImpl");
        handlerMap.put("USA_CIT", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.OverseasDeclareReportServiceImpl");

        //留抵退税
        handlerMap.put("tcvat_taxrefund", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.LdtsDeclareReportServiceImpl");

        // 农产品抵扣
        handlerMap.put("ncpdg", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.NcphdkcDeclareReportServiceImpl");
        // ncpdg and ncpdg_import map to different classes despite the shared prefix, because
        // lookup uses the whole key and not a prefix.
        handlerMap.put("ncpdg_import", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.NcpImportDeclareReportServiceImpl");
        // 即征即退
        handlerMap.put("jzjt_tsjsdg", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.TsjsDraftDeclareReportServiceImpl");
        handlerMap.put("jzjt_tssqb", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.TssqbDeclareReportServiceImpl");
        handlerMap.put("VAT_RTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.VatRtaDeclareReportServiceImpl");

        //残疾人就业保障金
        handlerMap.put("totf_cjrjybzj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.CjrjybzjDeclareReportServiceImpl");

        // The overseas *_RTA ids use one class for both the VAT and the CIT keys.
        handlerMap.put("Overseas_VAT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");
        handlerMap.put("Overseas_CIT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");

        //代扣代缴
        handlerMap.put("dkdj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.DkdjDeclareReportServiceImpl");
        //扣缴企业所得税
        handlerMap.put("kjqysds", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.KjqysdsDeclareReportServiceImpl");

        handlerMap.put("rdesd_gxqyyhmx", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GXQYDiscountsInfoDeclareReportServiceImpl");

        handlerMap.put("hnte_fzzhz","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GxDeclareReportServiceImpl");

        // A put on a key already present replaces its value. These repeat earlier keys with the
        // same class names, so the final mapping for them is unchanged.
        handlerMap.put("Overseas_VAT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");
        handlerMap.put("Overseas_CIT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");
        // USA_CIT_RTA first appears here and shares the class of the other *_RTA ids.
        handlerMap.put("USA_CIT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");


        handlerMap.put("rdesd_gxqyyhmx", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GXQYDiscountsInfoDeclareReportServiceImpl");

        handlerMap.put("hnte_fzzhz","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GxDeclareReportServiceImpl");

        handlerMap.put("Overseas_VAT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");
        handlerMap.put("Overseas_CIT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");
        handlerMap.put("USA_CIT_RTA","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.GtcpOverseasVatJtAndSBThanServiceImpl");

        //关联交易
        handlerMap.put("gljysb", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareReportServiceImpl");
        // gljysb and gljydg name classes under kd.taxc.ictm instead of the bdtaxr impl package.
        // Creating them depends on TypesContainer being able to reach those classes.
        handlerMap.put("gljydg", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareDraftServiceImpl");
        // 消费税附加税申报
        handlerMap.put("xfsjfj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.XfsjfjDeclareReportServiceImpl");
        // CITRTA is written in capitals without a separator, unlike the *_RTA keys, and must be
        // passed exactly so.
        handlerMap.put("CITRTA", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereport.service.impl.CitrtCitrtaDeclareReportServiceImpl");
    }

    /**
     * 创建申报报告处理类
     *
     * @param typeId 申报类型
     * @return 处理类
     */
    public static DeclareReportService createHandler(String typeId) {
        // HashMap permits a null key lookup, so a null or unknown typeId gives a null class name.
        String className = handlerMap.get(typeId);
        if (className == null) {
            // A null return means no handler is registered for this id, and callers must check for
            // it before use.
            return null;
        }
        // Instantiation is delegated to TypesContainer on every call; nothing is cached in this
        // class.
        return TypesContainer.createInstance(className);
    }

}
