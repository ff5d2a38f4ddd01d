// Stand-in for the host platform (kd.bos): the values a page keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    Map<String, String> getAll();

    /** The id of the page the cache belongs to. */
    String getPageId();
}
