// Stand-in for the Kingdee platform's PageCache: a page's cache kept in a map per page id.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {

    /**
     * The pages are held in this JVM and never dropped, unlike the platform's distributed page
     * cache.
     */
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        synchronized (PAGES) {
            values = PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
        }
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void put(Map<String, String> map) {
        values.putAll(map);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }
}
