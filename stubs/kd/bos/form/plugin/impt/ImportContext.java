// Stand-in for the Kingdee platform's ImportContext: the import under way (its app and bill form).
package kd.bos.form.plugin.impt;

public class ImportContext {

    private final String appId;
    private final String billFormId;

    public ImportContext(String appId, String billFormId) {
        this.appId = appId;
        this.billFormId = billFormId;
    }

    public String getAppId() {
        return appId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
