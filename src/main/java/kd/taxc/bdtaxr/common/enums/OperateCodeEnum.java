/*
 * Maps the lowercase operation codes "submit" through "print" to multilingual display names, and
 * converts a code back into that name's description text. Each constant pairs one code with a
 * MultiLangEnumBridge built from a default text, a resource key and the "taxc-bdtaxr-common"
 * resource group.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum OperateCodeEnum {

    SUBMIT("submit", new MultiLangEnumBridge("提交", "OperateCodeEnum_0", "taxc-bdtaxr-common")),
    UNSUBMIT("unsubmit", new MultiLangEnumBridge("撤销", "OperateCodeEnum_1", "taxc-bdtaxr-common")),
    AUDIT("audit", new MultiLangEnumBridge("审核", "OperateCodeEnum_2", "taxc-bdtaxr-common")),
    UNAUDIT("unaudit", new MultiLangEnumBridge("反审核", "OperateCodeEnum_3", "taxc-bdtaxr-common")),
    DELETE("delete", new MultiLangEnumBridge("删除", "OperateCodeEnum_4", "taxc-bdtaxr-common")),
    SAVE("save", new MultiLangEnumBridge("保存", "OperateCodeEnum_5", "taxc-bdtaxr-common")),
    PRINT("print", new MultiLangEnumBridge("打印", "OperateCodeEnum_6", "taxc-bdtaxr-common"));

    private String operateCode;
    private MultiLangEnumBridge operateName;

    OperateCodeEnum(String operateCode, MultiLangEnumBridge operateName) {
        this.operateCode = operateCode;
        this.operateName = operateName;
    }

    public String getOperateCode() {
        return operateCode;
    }

    public MultiLangEnumBridge getOperateName() {
        return operateName;
    }

    /**
     * Scans the constants in declaration order and returns the description of the first exact,
     * case-sensitive match, so "Submit" finds nothing. An unknown or null code returns null rather
     * than throwing, because equals is called on the stored code.
     */
    public static String getByCode(String operateCode) {
        for (OperateCodeEnum value : OperateCodeEnum.values()) {
            if (value.getOperateCode().equals(operateCode)) {
                return value.getOperateName().getDescription();
            }
        }
        return null;
    }
}
