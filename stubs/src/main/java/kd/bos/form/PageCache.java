// Stand-in for the host platform (kd.bos): a page cache kept in memory for one page.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class PageCache implements IPageCache {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final String pageId;

    public PageCache() {
        this("");
    }

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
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
