/*
 * Maps each declaration type to the draft type of its tax filing draft; getDraftByDeclare is the
 * only lookup.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 申报表类型与其纳税申报用途底稿类型（tctb_draft_main.templatetype）的对应
 */
public enum DraftMatchDeclareEnum {
    ZZSYBNSR("zzsybnsr", "draft_zzsybnsr"),
    ZZSXGMNSR("zzsxgmnsr", "draft_zzsxgmnsr"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "draft_zzsybnsr_ybhz"),
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", "draft_zzsybnsr_hz_zjg"),
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", "draft_zzsybnsr_yz_zjg"),
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", "draft_zzsybnsr_yz_fzjg"),
    /**
     * Unlike the other entries, this draft type is the declaration type itself, with no draft_
     * prefix.
     */
    ZZSYJSKB("zzsyjskb", "zzsyjskb"),
    QYSDSJB("qysdsjb", "draft_qysdsjb"),
    /**
     * Several declaration types share one draft type, so a draft type cannot be mapped back to a
     * single declaration type.
     */
    QYSDS_HDZS_JB("qysds_hdzs_jb", "draft_qysdsjb"),
    QYSDSNB("qysdsnb", "draft_qysdsnb"),
    QYSDSNB_FZJG("qysdsnb_fzjg", "draft_qysdsnb"),
    QYSDS_HDZS_NB("qysds_hdzs_nb", "draft_qysdsnb");

    private String declareType;
    private String draftType;

    DraftMatchDeclareEnum(String declareType, String draftType) {
        this.declareType = declareType;
        this.draftType = draftType;
    }

    /**
     * Linear scan with an exact, case-sensitive match; returns null for an unknown or null
     * declaration type.
     */
    public static String getDraftByDeclare(String declareType) {
        for (DraftMatchDeclareEnum value : values()) {
            if (value.declareType.equals(declareType)) {
                return value.draftType;
            }
        }
        return null;
    }
}
