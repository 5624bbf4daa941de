/*
 * Static accessors for localized tax-log texts. Each call goes through ResManager.loadKDString
 * with the fallback text, a resource key unique within this class (_0 to _11) and the shared app
 * id.
 */
package kd.taxc.bdtaxr.common.refactor.tax.log.taxlog;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计税日志多语言文本
 */
public class TaxLogMultiLangConstant {

    /**
     * Every key is looked up under this app id, so changing it affects all texts in this class.
     */
    private static final String APP = "taxc-bdtaxr-common";

    public static String getONE_ONE() {
        return ResManager.loadKDString("匹配到的单据生成业务配置：", "TaxLogMultiLangConstant_0", APP);
    }

    public static String getONE_ONE_NO() {
        return ResManager.loadKDString("未匹配到单据生成业务配置", "TaxLogMultiLangConstant_1", APP);
    }

    public static String getONE_TWO() {
        return ResManager.loadKDString("单据取值字段：", "TaxLogMultiLangConstant_2", APP);
    }

    public static String getCALL_CONDITIONS() {
        return ResManager.loadKDString("调用条件：", "TaxLogMultiLangConstant_3", APP);
    }

    /**
     * The five four-element titles are used as line prefixes by the TaxLog four-element services.
     * For example, TaxLogAddresstermsService uses the address title.
     */
    public static String getFOURP_Product() {
        return ResManager.loadKDString("产品要素", "TaxLogMultiLangConstant_4", APP);
    }

    public static String getFOURP_Addressterms() {
        return ResManager.loadKDString("地址要素", "TaxLogMultiLangConstant_5", APP);
    }

    public static String getFOURP_Party() {
        return ResManager.loadKDString("参与方要素", "TaxLogMultiLangConstant_6", APP);
    }

    public static String getFOURP_Process() {
        return ResManager.loadKDString("流程要素", "TaxLogMultiLangConstant_7", APP);
    }

    public static String getFOURP_Specific() {
        return ResManager.loadKDString("特殊产品要素", "TaxLogMultiLangConstant_8", APP);
    }

    public static String getTAXCODE() {
        return ResManager.loadKDString("税码：", "TaxLogMultiLangConstant_9", APP);
    }

    public static String getTAXRATE() {
        return ResManager.loadKDString("税率：", "TaxLogMultiLangConstant_10", APP);
    }

    public static String getTAXRULE_CONDITION() {
        return ResManager.loadKDString("规则条件：", "TaxLogMultiLangConstant_11", APP);
    }
}
