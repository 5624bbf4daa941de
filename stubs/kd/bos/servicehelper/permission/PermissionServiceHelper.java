// Stand-in for the Kingdee platform's PermissionServiceHelper: a user's permitted orgs, granted by the scenario.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.host.Permissions;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        List<Long> orgs = Permissions.orgsOf(userId);
        return orgs == null ? new HasPermOrgResult(true, null) : new HasPermOrgResult(false, orgs);
    }
}
