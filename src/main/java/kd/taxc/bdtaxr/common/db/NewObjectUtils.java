/*
 * Builds the primary-key data key for an entity, e.g. "tcvat_nsrxx" gives "tcvat_nsrxx#1#id".
 */
package kd.taxc.bdtaxr.common.db;

/**
 * 申报表数据键（实体#行号#字段）的拼装
 */
public class NewObjectUtils {

    /**
     * 实体主键的数据键：实体#1#id
     */
    public static String getIdByKey(String entity) {
        return entity + "#1#id";
    }
}
