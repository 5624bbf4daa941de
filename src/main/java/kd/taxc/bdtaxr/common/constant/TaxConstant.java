/*
 * Supplies the tax period codes and their localized names.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 纳税期限常量
 */
public class TaxConstant {

    private TaxConstant() {
    }

    /**
     * 纳税期限编码与名称：month 按月、season 按季、halfyear 按半年、year 按年
     */
    public static Map<String, String> getTaxLimitNameMap() {
        // Each call builds a new LinkedHashMap that keeps the insertion order month, season,
        // halfyear, year, so callers can list the periods in that order and change their own copy;
        // names are loaded in the current language at call time.
        Map<String, String> map = new LinkedHashMap<>(4);
        map.put("month", ResManager.loadKDString("按月", "TaxConstant_0", "taxc-bdtaxr-common", new Object[0]));
        map.put("season", ResManager.loadKDString("按季", "TaxConstant_1", "taxc-bdtaxr-common", new Object[0]));
        map.put("halfyear", ResManager.loadKDString("按半年", "TaxConstant_2", "taxc-bdtaxr-common", new Object[0]));
        map.put("year", ResManager.loadKDString("按年", "TaxConstant_3", "taxc-bdtaxr-common", new Object[0]));
        return map;
    }
}
