package kd.taxc.bdtaxr.common.constant;

/**
 * 税务应用与其税种（纳税主体税种分录 categoryentryentity.taxtype）的对应
 */
public enum TaxAppEnum {
    TCVAT("tcvat", "zzs"),
    TCCIT("tccit", "qysds"),
    TCSD("tcsd", "yhs"),
    TCRET("tcret", "fcscztdsys"),
    TCCT("tcct", "xfs"),
    TCWAT("tcwat", "szys"),
    TCEPT("tcept", "hjbhs"),
    TCVVT("tcvvt", "ccs"),
    TOTF("totf", "qtsf");

    private String appid;
    private String categoryCode;

    TaxAppEnum(String appid, String categoryCode) {
        this.appid = appid;
        this.categoryCode = categoryCode;
    }

    public String getAppid() {
        return appid;
    }

    public String getCategoryCode() {
        return categoryCode;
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
        if (TCVAT.appid.equalsIgnoreCase(appid) && "fjsf".equals(templateType)) {
            return "fjsf";
        }
        TaxAppEnum taxAppEnum = getEnumInstanceByAppid(appid);
        return taxAppEnum == null ? null : taxAppEnum.categoryCode;
    }
}
