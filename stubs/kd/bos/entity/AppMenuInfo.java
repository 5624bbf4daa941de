// Stand-in for the Kingdee platform's AppMenuInfo: a menu of an app (the form it opens and the form's parameters).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {

    private final String id;
    private final LocaleString name;
    private final String formId;
    private final String params;

    public AppMenuInfo(String id, LocaleString name, String formId, String params) {
        this.id = id;
        this.name = name;
        this.formId = formId;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    public String getParams() {
        return params;
    }
}
