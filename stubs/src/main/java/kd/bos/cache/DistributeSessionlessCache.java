// Stand-in for the host platform (kd.bos): a cache shared by all sessions and servers, one region
// of text values.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    String get(String key);

    void put(String key, String value);

    void put(String key, String value, int timeout);

    void remove(String key);
}
