/*
 * Maps each VAT rule form key to the list of TcvatEntryEntityVatRateEnum entry descriptions that
 * belong to that form. The static lookups containsKey, get and match each scan values() in
 * declaration order. They call equals on the given key, so a null key throws NullPointerException.
 * isNeedCheckVatRateNot0 picks out the forms whose entries are checked for a non-zero rate.
 */
package kd.taxc.bdtaxr.common.impt;

import com.google.common.collect.Lists;

import java.util.List;

public enum TcvatRuleEntryEntityEnum {

    TCVAT_RULE_INCOME("tcvat_rule_income",getTcvatRuleIncomeEntryList()),
    TCVAT_RULE_DEDUCTION("tcvat_rule_deduction",getTcvatRuleDeductionEntryList()),
    TCVAT_RULE_DEDUCT("tcvat_rule_deduct",getTcvatRuleDeductEntryList()),
    TCVAT_RULE_JZJTSE("tcvat_rule_jzjt_jxse",getTcvatRuleJZJTSEEntryList()),
    TCVAT_RULE_APPORTION("tcvat_rule_apportion",getTcvatRuleApportionEntryList()),
    TCVAT_RULE_REFUND("tcvat_rule_refund",getTcvatRuleRefundEntryList()),
    /**
     * This form has no entry list: containsKey is true for its key, but get returns null rather
     * than an empty list.
     */
    TCVAT_RULE_INCOMEPROJECT("tcvat_rule_incomeproject",null),
    TCVAT_RULE_MDTS("tcvat_rule_mdts",getTcvatRuleMdtsEntryList()),
    /**
     * DEFAULT has a null key and a null list, so no key scan ever matches it; match returns it
     * only as the fallback.
     */
    DEFAULT();

    private String ruleType;

    private List<TcvatEntryEntityVatRateEnum> entryList;

    public static boolean containsKey(String ruleType){
        for(TcvatRuleEntryEntityEnum value : values()){
            if(ruleType.equals(value.ruleType)){
                return true;
            }
        }
        return false;
    }

    /**
     * For a known key, the constant's own list is returned and shared by all callers; an unknown
     * key gets a new empty list. Example: get("tcvat_rule_deduct") yields DEDUCT_ENTRYENTITY and
     * DEDUCT_ENTRYENTITY1.
     */
    public static List<TcvatEntryEntityVatRateEnum> get(String ruleType){
        for(TcvatRuleEntryEntityEnum value : values()){
            if(ruleType.equals(value.ruleType)){
                return value.entryList;
            }
        }
        return Lists.newArrayList();
    }

    /**
     * Unlike get, an unknown key yields DEFAULT rather than an empty list; for example, match("x")
     * returns DEFAULT, whose getEntryList is null.
     */
    public static TcvatRuleEntryEntityEnum match(String ruleType){
        for(TcvatRuleEntryEntityEnum value : values()){
            if(ruleType.equals(value.ruleType)){
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * Calls equals on each constant's key, so a null argument gives false instead of throwing. It
     * is true for income, deduct, jzjt_jxse, refund and mdts, and false for deduction, apportion,
     * incomeproject and unknown keys.
     */
    public static boolean isNeedCheckVatRateNot0(String ruleType){
        return (TCVAT_RULE_INCOME.ruleType.equals(ruleType) || TCVAT_RULE_DEDUCT.ruleType.equals(ruleType) || TCVAT_RULE_JZJTSE.ruleType.equals(ruleType)|| TCVAT_RULE_REFUND.ruleType.equals(ruleType) || TCVAT_RULE_MDTS.ruleType.equals(ruleType));
    }


    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public List<TcvatEntryEntityVatRateEnum> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<TcvatEntryEntityVatRateEnum> entryList) {
        this.entryList = entryList;
    }

    TcvatRuleEntryEntityEnum(String ruleType, List<TcvatEntryEntityVatRateEnum> entryList) {
        this.ruleType = ruleType;
        this.entryList = entryList;
    }

    TcvatRuleEntryEntityEnum(){}

    /**
     * Each helper builds a new mutable list while the constants are initialized, so every constant
     * keeps its own list.
     */
    static List<TcvatEntryEntityVatRateEnum> getTcvatRuleIncomeEntryList(){
       return Lists.newArrayList(TcvatEntryEntityVatRateEnum.TCVAT_RULE_INCOME_ENTRYENTITY11,TcvatEntryEntityVatRateEnum.TCVAT_RULE_INCOME_ENTRYENTITY,TcvatEntryEntityVatRateEnum.TCVAT_RULE_INCOME_ENTRYENTITY3);
    }
    static List<TcvatEntryEntityVatRateEnum> getTcvatRuleDeductEntryList(){
        return Lists.newArrayList(TcvatEntryEntityVatRateEnum.TCVAT_RULE_DEDUCT_ENTRYENTITY,TcvatEntryEntityVatRateEnum.TCVAT_RULE_DEDUCT_ENTRYENTITY1);
    }
    static List<TcvatEntryEntityVatRateEnum> getTcvatRuleJZJTSEEntryList(){
        return Lists.newArrayList(TcvatEntryEntityVatRateEnum.TCVAT_RULE_JZJTSE_ENTRYENTITY,TcvatEntryEntityVatRateEnum.TCVAT_RULE_JZJTSE_ENTRYENTITY1);
    }
    static List<TcvatEntryEntityVatRateEnum> getTcvatRuleDeductionEntryList(){
        return  Lists.newArrayList(TcvatEntryEntityVatRateEnum.DEFAULT);
    }


    static List<TcvatEntryEntityVatRateEnum> getTcvatRuleApportionEntryList(){
        return Lists.newArrayList(TcvatEntryEntityVatRateEnum.TCVAT_RULE_APPORTION_ENTRYENTITY1,TcvatEntryEntityVatRateEnum.TCVAT_RULE_APPORTION_ENTRYENTITY12,TcvatEntryEntityVatRateEnum.TCVAT_RULE_APPORTION_ENTRYENTITY11);
    }

    /**
     * Holds the refund form's descriptions for entryentity1 and entryentity2.
     */
    static List<TcvatEntryEntityVatRateEnum> getTcvatRuleRefundEntryList(){
        return Lists.newArrayList(TcvatEntryEntityVatRateEnum.TCVAT_RULE_REFUND_ENTRYENTITY1,TcvatEntryEntityVatRateEnum.TCVAT_RULE_REFUND_ENTRYENTITY2);
    }

    static List<TcvatEntryEntityVatRateEnum> getTcvatRuleMdtsEntryList(){
        return Lists.newArrayList(TcvatEntryEntityVatRateEnum.TCVAT_RULE_MDTS_ENTRYENTITY);
    }
}
