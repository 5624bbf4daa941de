/*
 * Holds a default text and, optionally, a resource id and system type. The text is returned
 * localized through ResManager when a resource id is set.
 */
package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存默认文本与资源号，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge(String description) {
        this.description = description;
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        // An object built with only a description keeps resourceID null, so the raw description is
        // returned without any resource lookup.
        if (resourceID == null) {
            return description;
        }
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }

    /**
     * Delegates to loadKDString, so callers get the localized text rather than the stored default.
     */
    public String getDescription() {
        return loadKDString();
    }
}
