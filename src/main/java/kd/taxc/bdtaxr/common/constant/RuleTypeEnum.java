/*
 * Lists the VAT rule types, each with a short name, its rule bill entity and the key of its rule
 * group. ALL covers the general rule entity and has no group, so valueOfGroupId never returns it.
 * The lookup compares group keys as exact strings and returns null for unknown or null input.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 增值税申报规则类型：规则名、规则单据实体、规则分组（bd 分组）主键
 */
public enum RuleTypeEnum {
    ALL("all", "tcvat_rule", null),
    INCOME("income", "tcvat_rule_income", "1870263476069751808"),
    DEDUCT("deduct", "tcvat_rule_deduct", "1870264820906220544"),
    JZJTSE("jzjtse", "tcvat_rule_jzjt_jxse", "1952160271401603072"),
    ROLL_OUT("rollout", "tcvat_rule_rollout", "1870265525532515328"),
    DIFF("diff", "tcvat_rule_diff", "1870264280101051392"),
    PERPRE("perpre", "tcvat_rule_perpre", "1870265821113505792"),
    REDUCE("reduce", "tcvat_rule_deduction", "1870266078643771392"),
    MDTS("mdts", "tcvat_rule_mdts", "1870266309020112896"),
    APPORTION("apportion", "tcvat_rule_apportion", "1890543755803520000"),
    WKPSR("wkpsr", "tcvat_rule_wkpsr", "1890632930188217344"),
    NCP_CPXM("ncp_cpxm", "tcvat_ncp_product_rule", "1891260790015877120"),
    NCPXM("ncpxm", "tcvat_ncp_rule", "1891260951278477312"),
    REFUND("refund", "tcvat_rule_refund", "1891379881984783360");

    private String name;
    private String entry;
    private String groupId;

    RuleTypeEnum(String name, String entry, String groupId) {
        this.name = name;
        this.entry = entry;
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public String getEntry() {
        return entry;
    }

    /**
     * Example: "1870264820906220544" gives DEDUCT, whose getEntry is tcvat_rule_deduct.
     */
    public static RuleTypeEnum valueOfGroupId(String groupId) {
        for (RuleTypeEnum value : values()) {
            if (value.groupId != null && value.groupId.equals(groupId)) {
                return value;
            }
        }
        return null;
    }
}
