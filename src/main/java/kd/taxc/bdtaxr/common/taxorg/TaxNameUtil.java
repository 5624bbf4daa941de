/*
 * Maps an application id to the tax type used in operation logs by scanning CalendarTaxType for a
 * matching operate code.
 */
package kd.taxc.bdtaxr.common.taxorg;

import kd.taxc.bdtaxr.common.enums.CalendarTaxType;

/**
 * 应用对应的税种类型（记录操作日志用）
 */
public class TaxNameUtil {

    /**
     * @param appId 应用，如 tcvat
     * @return 该应用记录操作日志的税种类型（如 zzs），未知应用返回应用本身
     */
    public static String getTaxName(String appId) {
        for (CalendarTaxType value : CalendarTaxType.values()) {
            if (value.getOperatecode().equals(appId)) {
                return value.getType();
            }
        }
        return appId;
    }
}
