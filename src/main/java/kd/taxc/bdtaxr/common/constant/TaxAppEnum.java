/*
 * Ties each tax app id to the tax category code stored on the taxpayer's category entries and to a
 * display name. Lookups compare app ids ignoring case and give null when none match.
 * getCategoryType adds one override, for the tcvat app's fjsf template.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 税务应用与其税种（纳税主体税种分录 categoryentryentity.taxtype）的对应
 */
public enum TaxAppEnum {
    TCVAT("tcvat", "zzs", "增值税"),
    TCCIT("tccit", "qysds", "企业所得税"),
    TCSD("tcsd", "yhs", "印花税"),
    TCRET("tcret", "fcscztdsys", "房产税和城镇土地使用税"),
    TCCT("tcct", "xfs", "消费税"),
    TCWAT("tcwat", "szys", "水资源税"),
    TCEPT("tcept", "hjbhs", "环境保护税"),
    TCVVT("tcvvt", "ccs", "车船税"),
    TOTF("totf", "qtsf", "其他税费");

    private String appid;
    private String categoryCode;
    private String name;

    TaxAppEnum(String appid, String categoryCode, String name) {
        this.appid = appid;
        this.categoryCode = categoryCode;
        this.name = name;
    }

    public String getAppid() {
        return appid;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    /** 税种名称 */
    public String getName() {
        return name;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appid) {
        for (TaxAppEnum value : values()) {
            if (value.appid.equalsIgnoreCase(appid)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 应用下的申报表所属税种：增值税应用的附加税费申报表归附加税费，其余取应用的税种
     */
    public static String getCategoryType(String appid, String templateType) {
        // For example, ("TCVAT", "fjsf") gives fjsf, tcvat with any other template gives zzs, and
        // an unknown app gives null. The template type is compared case-sensitively.
        if (TCVAT.appid.equalsIgnoreCase(appid) && "fjsf".equals(templateType)) {
            return "fjsf";
        }
        TaxAppEnum taxAppEnum = getEnumInstanceByAppid(appid);
        return taxAppEnum == null ? null : taxAppEnum.categoryCode;
    }
}
