/*
 * Defines the tax type combo items on the tax main's category entry; each item has a code and a
 * name that is localized when read.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 纳税主体税种分录的税种下拉项：编码与名称
 */
public enum TaxTypeComboEnum {
    ZZS("zzs", "增值税", "TaxTypeComboEnum_0"),
    QYSDS("qysds", "企业所得税", "TaxTypeComboEnum_1"),
    YHS("yhs", "印花税", "TaxTypeComboEnum_2"),
    FCSCZTDSYS("fcscztdsys", "房产税和城镇土地使用税", "TaxTypeComboEnum_3");

    private String code;
    private String title;
    private String resId;

    TaxTypeComboEnum(String code, String title, String resId) {
        this.code = code;
        this.title = title;
        this.resId = resId;
    }

    public String getTitle() {
        // Loads the localized text on each call, so the result follows the current request's
        // language rather than the language at class load.
        return ResManager.loadKDString(title, resId, "taxc-bdtaxr-common", new Object[0]);
    }

    public static TaxTypeComboEnum getEnumByCode(String code) {
        for (TaxTypeComboEnum value : values()) {
            // Case-insensitive, so ZZS and zzs both match; a null or unknown code yields null.
            if (value.code.equalsIgnoreCase(code)) {
                return value;
            }
        }
        return null;
    }
}
