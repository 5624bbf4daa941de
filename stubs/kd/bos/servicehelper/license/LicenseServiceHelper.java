// Stand-in for the Kingdee platform's licence service. It always refuses: no org, app or group has a licence here.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    /** The licence of an org for an app. */
    public static LicenseCheckResult checkOrgLicense(Long orgId, String appId) {
        return new LicenseCheckResult(Boolean.FALSE, String.format("组织未激活%s应用许可，请联系管理员。", appId));
    }

    /** The licence of a perform group (a purchased service such as the draft service). */
    public static LicenseCheckResult checkPerformGroup(String groupId) {
        return new LicenseCheckResult(Boolean.FALSE, String.format("未购买%s服务许可，请联系管理员。", groupId));
    }
}
