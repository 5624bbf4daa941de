/*
 * Describes, for each entry table of a VAT rule form, its entry key, optional multilingual display
 * name, data type field and rate or config field. The constant prefix groups the constants by rule
 * form, and TcvatRuleEntryEntityEnum gathers them into per-form lists. Several constants share the
 * key entryentity, because each form has its own entry under that name.
 */
package kd.taxc.bdtaxr.common.impt;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum TcvatEntryEntityVatRateEnum {

    TCVAT_RULE_INCOME_ENTRYENTITY11("entryentity11",new MultiLangEnumBridge("其他发票税额","TcvatEntryEntityVatRateEnum_0","taxc-bdtaxr-common"),"datatype11","vatrate11"),
    /**
     * The rate field here is an empty string, unlike every other constant.
     */
    TCVAT_RULE_INCOME_ENTRYENTITY1("entryentity1",new MultiLangEnumBridge("其他发票不含税收入","TcvatEntryEntityVatRateEnum_1","taxc-bdtaxr-common"),"datatype1",""),
    TCVAT_RULE_INCOME_ENTRYENTITY("entryentity",new MultiLangEnumBridge("未开票不含税收入","TcvatEntryEntityVatRateEnum_2","taxc-bdtaxr-common"),"datatype","entryentityconfjson"),
    TCVAT_RULE_INCOME_ENTRYENTITY3("entryentity3",new MultiLangEnumBridge("未开票税额","TcvatEntryEntityVatRateEnum_3","taxc-bdtaxr-common"),"datatype3","vatrate3"),

    /**
     * Besides rate fields, vatRateField may name a JSON config field, as it does here.
     */
    TCVAT_RULE_DEDUCT_ENTRYENTITY("entryentity",new MultiLangEnumBridge("进项抵扣金额取数","TcvatEntryEntityVatRateEnum_4","taxc-bdtaxr-common"),"datatype","entryentityconfjson"),
    TCVAT_RULE_DEDUCT_ENTRYENTITY1("entryentity1",new MultiLangEnumBridge("税额取数","TcvatEntryEntityVatRateEnum_5","taxc-bdtaxr-common"),"datatype1","entryentity1confjson"),

    TCVAT_RULE_JZJTSE_ENTRYENTITY("entryentity",new MultiLangEnumBridge("即征即退税额取数配置","TcvatEntryEntityVatRateEnum_9","taxc-bdtaxr-common"),"datatype","vatrate"),
    TCVAT_RULE_JZJTSE_ENTRYENTITY1("entryentity1",new MultiLangEnumBridge("无法划分的即征即退进项税额取数配置","TcvatEntryEntityVatRateEnum_10","taxc-bdtaxr-common"),"datatype1","vatrate1"),


    /**
     * These use the three-argument constructor, so getEntryEntityName returns null for them, as it
     * does for DEFAULT. The data type field does not follow the entry key's suffix (entryentity1
     * goes with datatype12, entryentity12 with datatype1). Callers must read the fields through
     * the getters and must not derive them from the entry key.
     */
    TCVAT_RULE_APPORTION_ENTRYENTITY1("entryentity1","datatype12","entryentity12confjson"),
    TCVAT_RULE_APPORTION_ENTRYENTITY12("entryentity12","datatype1","entryentity1confjson"),
    TCVAT_RULE_APPORTION_ENTRYENTITY11("entryentity11","datatype11","entryentity11confjson"),

    TCVAT_RULE_REFUND_ENTRYENTITY("entryentity",new MultiLangEnumBridge("上年度末资产总额取数配置","TcvatEntryEntityVatRateEnum_6","taxc-bdtaxr-common"),"datatype","entryentityconfjson"),
    TCVAT_RULE_REFUND_ENTRYENTITY1("entryentity1",new MultiLangEnumBridge("特定行业不含税销售额取数配置","TcvatEntryEntityVatRateEnum_7","taxc-bdtaxr-common"),"datatype1","entryentityconfjson1"),
    TCVAT_RULE_REFUND_ENTRYENTITY2("entryentity2",new MultiLangEnumBridge("全部不含税销售额取数配置","TcvatEntryEntityVatRateEnum_8","taxc-bdtaxr-common"),"datatype2","entryentityconfjson2"),

    TCVAT_RULE_MDTS_ENTRYENTITY("entryentity",new MultiLangEnumBridge("退税取数配置","TcvatEntryEntityVatRateEnum_11","taxc-bdtaxr-common"),"datatype","vatrate"),

    /**
     * Fallback with the base entry key, data type and rate field; TcvatRuleEntryEntityEnum uses it
     * as the only entry of the deduction rule.
     */
    DEFAULT("entryentity","datatype","vatrate");

    /**
     * Each enum constant is a single shared instance, so a setter call changes the value every
     * caller sees for the rest of the run.
     */
    private String entryEntity;
    // 分录的多语言名称
    private MultiLangEnumBridge entryEntityName;
    private String dataTypeField;
    private String vatRateField;

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public String getDataTypeField() {
        return dataTypeField;
    }

    public void setDataTypeField(String dataTypeField) {
        this.dataTypeField = dataTypeField;
    }

    public String getVatRateField() {
        return vatRateField;
    }

    public void setVatRateField(String vatRateField) {
        this.vatRateField = vatRateField;
    }

    TcvatEntryEntityVatRateEnum(String entryEntity, String dataTypeField, String vatRateField) {
        this.entryEntity = entryEntity;
        this.dataTypeField = dataTypeField;
        this.vatRateField = vatRateField;
    }
    /**
     * Constructor for constants that carry a display name; the other constructor leaves
     * entryEntityName null.
     */
    TcvatEntryEntityVatRateEnum(String entryEntity, MultiLangEnumBridge entryEntityName, String dataTypeField, String vatRateField) {
        this.entryEntity = entryEntity;
        this.entryEntityName = entryEntityName;
        this.dataTypeField = dataTypeField;
        this.vatRateField = vatRateField;
    }

    public MultiLangEnumBridge getEntryEntityName() {
        return entryEntityName;
    }

    public void setEntryEntityName(MultiLangEnumBridge entryEntityName) {
        this.entryEntityName = entryEntityName;
    }
}
