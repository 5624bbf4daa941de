// Stand-in for the Kingdee platform's AppInfo: an app's id and number.
package kd.bos.entity;

public class AppInfo {

    private final String appId;
    private final String number;

    public AppInfo(String appId, String number) {
        this.appId = appId;
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public String getId() {
        return appId;
    }

    public String getNumber() {
        return number;
    }
}
