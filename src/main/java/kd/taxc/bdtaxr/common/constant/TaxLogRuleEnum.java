/*
 * Names the three sub-steps of the rule matching step in the tax log, with localized names from
 * taxc-bdtaxr-common.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.LinkedHashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计税日志“匹配税务规则”步骤的小步骤
 */
public enum TaxLogRuleEnum {

    ONE("可用的税务规则", "TaxLogRuleEnum_0"),
    TWO("不满足条件的税务规则", "TaxLogRuleEnum_1"),
    THREE("满足条件的税务规则", "TaxLogRuleEnum_2");

    private final String name;
    private final String resId;

    TaxLogRuleEnum(String name, String resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resId, "taxc-bdtaxr-common");
    }

    /** 各小步骤名 - 空日志，按步骤顺序 */
    public static LinkedHashMap<String, String> initRuleLogMap() {
        // Keys are the localized names at call time, in declaration order ONE, TWO, THREE, each
        // with an empty log; each call returns a new map, so callers fill their own copy.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (TaxLogRuleEnum e : values()) {
            map.put(e.getName(), "");
        }
        return map;
    }
}
