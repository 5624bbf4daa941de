/*
 * Stores a page's formula results as a JSON string under one page cache key, and converts them
 * back to a string map on read.
 */
package kd.taxc.bdtaxr.common.formula.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/**
 * 申报表页面的公式计算结果缓存（页面缓存中存为json）
 */
public class CacheUtils {

    private static final String DATA_RESULT = "formula_data_result";

    /**
     * Eager singleton; it holds no state, because all data lives in the IPageCache passed to each
     * call.
     */
    private static final CacheUtils INSTANCE = new CacheUtils();

    private CacheUtils() {
    }

    public static CacheUtils getInstance() {
        return INSTANCE;
    }

    /**
     * 单元格key到值，未计算时为空map
     */
    public Map<String, String> getDataResult(IPageCache cache) {
        String json = cache.get(DATA_RESULT);
        if (json == null) {
            // An empty map when nothing is stored yet, so callers need no null check.
            return new HashMap<>(0);
        }
        // Each call parses a new map, so changes to it reach the cache only through setDataResult.
        return JSON.parseObject(json, new TypeReference<HashMap<String, String>>() {
        });
    }

    /**
     * 放入计算结果，为空时清除
     */
    public void setDataResult(IPageCache cache, Map<String, String> data) {
        // Null removes the key, while an empty map is still stored as an empty JSON object.
        if (data == null) {
            cache.remove(DATA_RESULT);
        } else {
            cache.put(DATA_RESULT, JSON.toJSONString(data));
        }
    }
}
