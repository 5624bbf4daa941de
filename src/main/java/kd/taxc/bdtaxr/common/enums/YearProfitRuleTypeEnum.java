/*
 * Associates detail entity names with an entry-type label and finds the constant for a given
 * detail name.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Arrays;
import java.util.Optional;

public enum YearProfitRuleTypeEnum {

    TCCIT_DG_A100000_1_DET("tccit_dg_a100000_1_det", "profits-ack"),
    TCCIT_DG_A101020_DET("tccit_dg_a101020_det", "finance-income"),
    TCCIT_DG_A102020_DET("tccit_dg_a102020_det", "finance-cost"),
    TCCIT_DG_A103000_DET("tccit_dg_a103000_det", "gov-non"),
    TCCIT_PROFIT_COST_DETAIL("tccit_profit_cost_detail", "general-cost"),
    TCCIT_PROFIT_INCOME_DET("tccit_profit_income_det", "general-income");


    private String detailName;

    /**
     * Unlike detailName, this field has a setter, and each enum constant is one shared instance,
     * so a change made through setEntryType is seen by every caller.
     */
    private String entryType;

    YearProfitRuleTypeEnum(String detailName, String entryType) {
        this.detailName = detailName;
        this.entryType = entryType;
    }

    public String getEntryType() {
        return entryType;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    /**
     * Matches key against detailName and returns null when nothing matches; a null key also yields
     * null. Example: tccit_profit_income_det gives TCCIT_PROFIT_INCOME_DET.
     */
    public static YearProfitRuleTypeEnum get(String key) {
        Optional<YearProfitRuleTypeEnum> first = Arrays.stream(YearProfitRuleTypeEnum.values()).filter(s -> s.detailName.equals(key)).findFirst();
        if (first.isPresent()) {
            return first.get();
        }
        return null;
    }
}
