// Stand-in for the Kingdee platform's CodeRuleServiceHelper: bill numbers from sequential code rules. An entity's
// rule may be given as a bos_coderule row (bizobject: entity number, prefix); otherwise the prefix is the entity
// number in capitals. Numbers are prefix + a 6-digit sequence per entity and org.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /** Takes the next number. */
    public static synchronized String getNumber(String entity, DynamicObject data, String orgId) {
        String key = entity + "/" + orgId;
        int next = SEQUENCES.getOrDefault(key, 0) + 1;
        SEQUENCES.put(key, next);
        return format(entity, next);
    }

    /** Shows the next number without taking it. */
    public static synchronized String readNumber(String entity, DynamicObject data, String orgId) {
        return format(entity, SEQUENCES.getOrDefault(entity + "/" + orgId, 0) + 1);
    }

    /** Takes the next count numbers. */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entity, data, orgId);
        }
        return numbers;
    }

    private static String format(String entity, int seq) {
        List<DynamicObject> rules = Store.find("bos_coderule", new QFilter("bizobject", "=", entity));
        String prefix = rules.isEmpty() ? entity.toUpperCase() : rules.get(0).getString("prefix");
        return prefix + String.format("%06d", seq);
    }
}
