/*
 * Maps each field of the two-level model's taxpayer record to its field on the three-level
 * declaration main table, for use when upgrading data.
 */
package kd.taxc.bdtaxr.common.upgrade;

import java.util.HashMap;
import java.util.Map;

/**
 * 申报模型升级（两级模型 => 三级模型）常量
 */
public class UpdConstant {

    /**
     * 两级模型纳税人信息（tcvat_nsrxx）字段 => 三级模型申报主表（tpo_declare_main_tsc）字段
     */
    public static final Map<String, String> NSRXX_FIELD_MAP = new HashMap<>(16);

    static {
        // Keys are source field names and values are target field names; most keep the same name.
        NSRXX_FIELD_MAP.put("id", "id");
        NSRXX_FIELD_MAP.put("billno", "billno");
        // The taxpayer name field becomes org, and type becomes templatetype.
        NSRXX_FIELD_MAP.put("nsrmc", "org");
        NSRXX_FIELD_MAP.put("skssqq", "skssqq");
        NSRXX_FIELD_MAP.put("skssqz", "skssqz");
        NSRXX_FIELD_MAP.put("type", "templatetype");
        NSRXX_FIELD_MAP.put("declaredate", "declaredate");
        NSRXX_FIELD_MAP.put("modifier", "modifier");
        NSRXX_FIELD_MAP.put("modifytime", "modifytime");
    }
}
