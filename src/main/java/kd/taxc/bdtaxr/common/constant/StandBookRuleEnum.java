/*
 * Maps each ledger code to the entry, field suffix, advanced panel key and panel title used for
 * that ledger's rules. Every static lookup goes through getByCode, which falls back to TOTALASSETS
 * when no code matches, so an unknown code never yields null. For example,
 * getSuffixByCode("TZ-ZCZE") gives "1", while getSuffixByCode("X") falls back and gives
 * TOTALASSETS's suffix, and getEntryEntityByCode("X") gives entryentity.
 */
package kd.taxc.bdtaxr.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 台账规则（小型微利判定）：台账编码、所用分录、字段后缀、高级配置面板及其标题
 */
public enum StandBookRuleEnum {
    TOTALASSETS("TZ-YYSR", "entryentity", "", "advconap", "营业收入", "StandBookRuleEnum_0"),
    TAKING("TZ-ZCZE", "entryentity1", "1", "advconap1", "资产总额", "StandBookRuleEnum_1"),
    EMPLOYEE("TZ-CYRS", "entryentity2", "2", "advconap2", "从业人数", "StandBookRuleEnum_2");

    private String standBookCode;
    private String entryEntity;
    private String suffix;
    private String advconap;
    private String advconapName;
    private String resId;

    StandBookRuleEnum(String standBookCode, String entryEntity, String suffix, String advconap, String advconapName,
                      String resId) {
        this.standBookCode = standBookCode;
        this.entryEntity = entryEntity;
        this.suffix = suffix;
        this.advconap = advconap;
        this.advconapName = advconapName;
        this.resId = resId;
    }

    public String getStandBookCode() {
        return standBookCode;
    }

    /**
     * A null code also falls back, since equals(null) is false.
     */
    private static StandBookRuleEnum getByCode(String code) {
        for (StandBookRuleEnum value : values()) {
            if (value.standBookCode.equals(code)) {
                return value;
            }
        }
        return TOTALASSETS;
    }

    public static String getEntryEntityByCode(String code) {
        return getByCode(code).entryEntity;
    }

    public static String getSuffixByCode(String code) {
        return getByCode(code).suffix;
    }

    public static String getAdvconapByCode(String code) {
        return getByCode(code).advconap;
    }

    /**
     * The title is loaded in the current language on each call from taxc-bdtaxr-common.
     */
    public static String getAdvconapNameByCode(String code) {
        StandBookRuleEnum value = getByCode(code);
        return ResManager.loadKDString(value.advconapName, value.resId, "taxc-bdtaxr-common", new Object[0]);
    }
}
