/*
 * Lists the seven steps of the bill tax log in order, each with its step number, default name and
 * resource id. getStepName loads the localized name from the taxc-bdtaxr-common resources on every
 * call. getStepNo goes the other way: it matches a localized name against each step and returns
 * that step's number followed by the Chinese enumeration comma.
 */
package kd.taxc.bdtaxr.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据计税日志的步骤
 */
public enum BillTaxStepEnum {

    STEP_ONE("1", "匹配单据生成业务配置", "BillTaxStepEnum_0"),
    STEP_TWO("2", "确定业务场景", "BillTaxStepEnum_1"),
    STEP_THREE("3", "获取四要素配置", "BillTaxStepEnum_2"),
    STEP_FOUR("4", "计算四要素", "BillTaxStepEnum_3"),
    STEP_FIVE("5", "匹配税务规则", "BillTaxStepEnum_4"),
    STEP_SIX("6", "确定税务规则", "BillTaxStepEnum_5"),
    STEP_SEVEN("7", "输出税码税率", "BillTaxStepEnum_6");

    private final String stepNo;
    private final String stepName;
    private final String resId;

    BillTaxStepEnum(String stepNo, String stepName, String resId) {
        this.stepNo = stepNo;
        this.stepName = stepName;
        this.resId = resId;
    }

    public String getStepName() {
        return ResManager.loadKDString(stepName, resId, "taxc-bdtaxr-common");
    }

    /** 步骤名对应的序号前缀，如“1、” */
    public static String getStepNo(String stepName) {
        // Compares against the localized names, so e.g. STEP_THREE's name gives "3、"; an unknown
        // or null name matches nothing and gives an empty string.
        for (BillTaxStepEnum step : values()) {
            if (step.getStepName().equals(stepName)) {
                return step.stepNo + "、";
            }
        }
        return "";
    }
}
