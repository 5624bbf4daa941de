/*
 * Decides whether an administrative division lies under a target division, walking the parent
 * chain one query at a time. The walk stops at a blank or "0" parent, at an id already seen, or at
 * a missing record; a match also requires the target's level to agree.
 */
package kd.taxc.bdtaxr.common.util.admindivision;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 行政区划（bd_admindivision）工具
 */
public class AdminDivisionUtils {

    private static final String ENTITY = "bd_admindivision";

    private AdminDivisionUtils() {
    }

    /**
     * 行政区划是否属于目标区划：沿上级逐层查找，找到目标区划且其级次（1 省、2 市）相符为真
     *
     * @param level      目标级次
     * @param targetId   目标区划id
     * @param divisionId 待判断的区划id
     */
    public static boolean isSameTargetLevel(String level, String targetId, String divisionId) {
        // A blank division or target id returns false without any query.
        if (StringUtil.isBlank(divisionId) || StringUtil.isBlank(targetId)) {
            return false;
        }
        // Ids already visited end the loop, so a cycle in the parent chain cannot repeat forever.
        Set<String> visited = new HashSet<>();
        String current = divisionId;
        while (StringUtil.isNotBlank(current) && !"0".equals(current) && visited.add(current)) {
            DynamicObject division = QueryServiceHelper.queryOne(ENTITY, "id,level,parent",
                    new QFilter("id", "=", Long.valueOf(current)).toArray());
            // A missing record anywhere in the chain returns false.
            if (division == null) {
                return false;
            }
            if (targetId.equals(current)) {
                String divisionLevel = division.getString("level");
                // A target with a blank level matches any requested level. For example, a city
                // whose parent is a province with level "1" is found under that province when
                // level "1" is asked.
                return StringUtil.isBlank(divisionLevel) || level.equals(divisionLevel);
            }
            current = division.getString("parent");
        }
        return false;
    }
}
