// Stand-in for the host platform (kd.bos): the shared cache of each app, kept in memory per run of
// the host runner.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.standin.Store;

public class AppCache {
    private static final Map<Store, Map<String, Map<String, Object>>> RUNS = new WeakHashMap<>();

    public static IAppCache get(String appNumber) {
        Map<String, Object> values;
        synchronized (RUNS) {
            values = RUNS.computeIfAbsent(Store.get(), s -> new ConcurrentHashMap<>())
                .computeIfAbsent(appNumber, a -> new ConcurrentHashMap<>());
        }
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }
}
