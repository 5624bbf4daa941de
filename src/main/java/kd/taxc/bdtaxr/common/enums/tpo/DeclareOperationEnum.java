/*
 * Defines the operations reported on a declaration main change, each keyed by its operation
 * identifier.
 */
package kd.taxc.bdtaxr.common.enums.tpo;

/**
 * 申报表操作（申报主表变化事件里的操作类型），按操作标识取
 */
public enum DeclareOperationEnum {
    SAVE("save"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    DELETE("delete");

    private String key;

    DeclareOperationEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public static DeclareOperationEnum getEnumByKey(String key) {
        for (DeclareOperationEnum value : values()) {
            // Case-insensitive, so SAVE and save give the same constant; unknown or null keys
            // return null.
            if (value.key.equalsIgnoreCase(key)) {
                return value;
            }
        }
        return null;
    }
}
