// Part of the stand-in host (not a Kingdee class): the orgs each user may work on, from the scenario's context.
// A user the scenario gives no org list has the permission of all orgs (the administrator).
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Permissions {

    private static final Map<Long, List<Long>> USER_ORGS = new HashMap<>();

    private Permissions() {
    }

    public static synchronized void grant(long userId, List<Long> orgIds) {
        USER_ORGS.put(userId, orgIds == null ? null : new ArrayList<>(orgIds));
    }

    public static synchronized void clear() {
        USER_ORGS.clear();
    }

    /** The org ids the user may work on, or null when the user has all orgs. */
    public static synchronized List<Long> orgsOf(long userId) {
        List<Long> orgs = USER_ORGS.get(userId);
        return orgs == null ? null : new ArrayList<>(orgs);
    }
}
