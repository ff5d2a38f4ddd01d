// Stand-in for the host platform (kd.bos): values cached for the current thread's request. A new
// run of the host runner (a new store) starts empty.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.standin.Store;

public class ThreadCache {
    private static final ThreadLocal<Object[]> CURRENT = new ThreadLocal<>();

    private static Map<String, Object> values() {
        Object[] c = CURRENT.get();
        if (c == null || c[0] != Store.get()) {
            c = new Object[]{Store.get(), new HashMap<String, Object>()};
            CURRENT.set(c);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) c[1];
        return values;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> values = values();
        if (!values.containsKey(key)) {
            values.put(key, supplier.get());
        }
        return (T) values.get(key);
    }

    public static Object get(String key) {
        return values().get(key);
    }

    public static void put(String key, Object value) {
        values().put(key, value);
    }

    public static void remove(String key) {
        values().remove(key);
    }
}
