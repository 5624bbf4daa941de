/*
 * Maps the four workflow operation numbers submit, unsubmit, audit and unaudit to multilingual
 * names, and resolves a number back to its constant without regard to case. Each name text is
 * localized through ResManager when the enum class initializes. It is then wrapped in a
 * MultiLangEnumBridge under the same key in the "taxc-tctb-common" group.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum OperationsEnum {
    /**
     * Every constant passes null for desc, so getDesc returns null for all four.
     */
    SUBMIT("submit", new MultiLangEnumBridge(ResManager.loadKDString("提交", "OperationsEnum_0", "taxc-tctb-common"), "OperationsEnum_0", "taxc-tctb-common"), null),
    UNSUBMIT("unsubmit", new MultiLangEnumBridge(ResManager.loadKDString("撤销", "OperationsEnum_1", "taxc-tctb-common"), "OperationsEnum_1", "taxc-tctb-common"), null),
    AUDIT("audit", new MultiLangEnumBridge(ResManager.loadKDString("审核", "OperationsEnum_2", "taxc-tctb-common"), "OperationsEnum_2", "taxc-tctb-common"), null),
    UNAUDIT("unaudit", new MultiLangEnumBridge(ResManager.loadKDString("反审核", "OperationsEnum_3", "taxc-tctb-common"), "OperationsEnum_3", "taxc-tctb-common"), null),
    ;

    private String operationNumber;
    private MultiLangEnumBridge operationName = null;
    private String desc;

    OperationsEnum(String operationNumber, MultiLangEnumBridge operationName, String desc) {
        this.operationNumber = operationNumber;
        this.operationName = operationName;
        this.desc = desc;
    }

    /**
     * Matching ignores case, so "AUDIT" and "audit" both return AUDIT. A miss returns null, and so
     * does null input, because equalsIgnoreCase returns false for null.
     */
    public static OperationsEnum getOperationsEnumByNumber(String operationNumber) {
        OperationsEnum[] values = OperationsEnum.values();
        for (OperationsEnum value : values) {
            if (value.operationNumber.equalsIgnoreCase(operationNumber)) {
                return value;
            }
        }
        return null;
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public MultiLangEnumBridge getOperationName() {
        return operationName;
    }

    public String getDesc() {
        return desc;
    }
}
