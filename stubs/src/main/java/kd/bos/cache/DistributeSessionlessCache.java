// Stand-in for the host platform (kd.bos): a cache shared by all sessions and servers, one region
// of text values.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    String get(String key);

    void put(String key, String value);

    void put(String key, String value, int timeout);

    void remove(String key);

    // hash, list and set values, as the cache server keeps them; a key holds one kind of value

    void put(String key, String hashKey, String value);

    void put(String key, String hashKey, String value, int timeout);

    String get(String key, String hashKey);

    java.util.Map<String, String> getAll(String key);

    java.util.List<String> getKeys(String key);

    void remove(String key, String hashKey);

    void addList(String key, String[] values);

    void addList(String key, String[] values, int timeout);

    java.util.List<String> getList(String key);

    void addToSet(String key, String[] values);

    void addToSet(String key, String[] values, int timeout);

    java.util.Set<String> getSetValues(String key);

    /** The keys of the region that start with the prefix. */
    java.util.List<String> getKeysWithPrefix(String prefix);

    /** Sets the key's time to live; values here do not expire, as with put's timeout. */
    void expireAfter(String key, int seconds);
}
