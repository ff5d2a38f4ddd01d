package kd.fi.ai.cache;

import java.util.Arrays;

/**
 * A cache key: the module of the app and the parts that name the value, joined with "_".
 */
public class CacheKey {
    private final CacheModule module;
    private final String key;

    private CacheKey(CacheModule module, String key) {
        this.module = module;
        this.key = key;
    }

    /** A key of the module named by the parts. */
    public static CacheKey getCacheKey(CacheModule module, Object[] parts) {
        StringBuilder key = new StringBuilder();
        for (Object part : parts == null ? new Object[0] : parts) {
            if (key.length() > 0) {
                key.append('_');
            }
            key.append(part);
        }
        return new CacheKey(module, key.toString());
    }

    /** The key text of a prefix and one part, e.g. "ai_vchtemplatecachekey_3" for row 3. */
    public static String getKey(String prefix, Object part) {
        return getCacheKey(null, new Object[]{prefix, part}).getKey();
    }

    public CacheModule getModule() {
        return module;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return module == other.module && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{module, key});
    }

    @Override
    public String toString() {
        return (module == null ? "" : module + ":") + key;
    }
}
