/*
 * Maps an appId and an optional type to a constant holding the draft template names for that pair.
 * Each constant keeps its three constructor values as given. valueOfAppId scans the constants in
 * declaration order, so the order of the constants decides which one a lookup returns.
 */
package kd.taxc.bdtaxr.common.taxdeclare.enums;

import kd.taxc.bdtaxr.common.util.string.StringUtil;

public enum DraftTypeEnum {

    TCVAT("tcvat", "nssb", new String[]{
            "draft_zzsybnsr",
            "draft_zzsxgmnsr",
            "draft_zzsybnsr_ybhz",
            "draft_zzsybnsr_hz_zjg",
            "draft_zzsybnsr_yz_zjg"
    }),
    TCVAT_SJJT("tcvat", "sjjt",
            new String[]{"draft_zzsybnsr_sjjt", "draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_hz_zjg_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsxgmnsr_sjjt"}),

    TCCIT_QYSDSNB("tccit", "qysdsnb", new String[]{
            "draft_qysdsnb"
    }),

    TCCIT_QYSDSJB("tccit", "qysdsjb", new String[]{
            "draft_qysdsjb"
    }),

    /**
     * TAM, TCCT and TCSD carry a null type, so valueOfAppId's blank check decides whether the
     * passed type matters for them.
     */
    TAM("tam", null, new String[]{
            "draft_zzsybnsr",
            "draft_zzsxgmnsr",
            "draft_zzsybnsr_ybhz",
            "draft_zzsybnsr_hz_zjg",
            "draft_zzsybnsr_yz_zjg",
            "draft_qysdsnb",
            "draft_qysdsjb"
    }),

    TCCT("tcct", null, new String[]{
            "draft_xfs",
            "draft_xfsjypf"
    }),

    TCSD("tcsd", null, new String[]{
            "draft_yhs"
    });

    private String appId;
    private String type;
    private String[] templates;

    DraftTypeEnum(String appId, String type, String[] templates) {
        this.appId = appId;
        this.type = type;
        this.templates = templates;
    }

    public String getAppId() {
        return appId;
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    public String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public String[] getTemplates() {
        return templates;
    }

    private void setTemplates(String[] templates) {
        this.templates = templates;
    }

    public static DraftTypeEnum valueOfAppId(String appId, String type) {
        // The first match in declaration order wins, and case is ignored on both appId and type.
        // For example, ("tcvat", "sjjt") skips TCVAT because its type "nssb" differs, and returns
        // TCVAT_SJJT.
        for(DraftTypeEnum taxTypeEnum : DraftTypeEnum.values()){
            String enumType = taxTypeEnum.getType();
            // Every constant has a non-null appId, so a null appId argument simply fails
            // equalsIgnoreCase here rather than throwing.
            if(taxTypeEnum.getAppId().equalsIgnoreCase(appId)
                    && (StringUtil.isBlank(enumType) || enumType.equalsIgnoreCase(type))){
                return taxTypeEnum;
            }
        }
        // Returns null when no constant matches, for example an unknown appId, or "tccit" with a
        // type other than "qysdsnb" or "qysdsjb".
        return null;
    }
}
