// Stand-in for the Kingdee platform's UserServiceHelper: a user's information from the bos_user rows.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {

    /** The user's fields (id, number, name, ...); empty for an unknown user. */
    public static Map<String, Object> getUserInfoByID(Long userId) {
        DynamicObject user = Store.byId("bos_user", userId);
        return user == null ? new HashMap<>() : new HashMap<>(user.values());
    }
}
