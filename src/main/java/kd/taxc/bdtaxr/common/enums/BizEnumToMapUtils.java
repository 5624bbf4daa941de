/*
 * Builds a fresh ordered map from each filing deadline code to its localized name, for use as a
 * combo or display lookup.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 业务下拉枚举转为编码到名称的映射
 */
public class BizEnumToMapUtils {

    private BizEnumToMapUtils() {
    }

    /**
     * 纳税期限（税种分录 deadline）编码到名称
     */
    public static Map<String, Object> createDeadlineMap() {
        // LinkedHashMap keeps the order month, season, halfyear, year, so callers that iterate see
        // the codes in that order.
        Map<String, Object> map = new LinkedHashMap<>(4);
        map.put("month", ResManager.loadKDString("按月申报", "BizEnumToMapUtils_0", "taxc-bdtaxr-common", new Object[0]));
        map.put("season", ResManager.loadKDString("按季申报", "BizEnumToMapUtils_1", "taxc-bdtaxr-common", new Object[0]));
        map.put("halfyear", ResManager.loadKDString("按半年申报", "BizEnumToMapUtils_2", "taxc-bdtaxr-common", new Object[0]));
        map.put("year", ResManager.loadKDString("按年申报", "BizEnumToMapUtils_3", "taxc-bdtaxr-common", new Object[0]));
        return map;
    }
}
