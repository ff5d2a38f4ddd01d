/*
 * Keeps one instance of each data access class, created on first request through its no-argument
 * constructor and reused afterwards.
 */
package kd.fi.v2.fah.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one shared instance of each data access class.
 */
public class DaoFactory {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(Class<T> type) {
        // computeIfAbsent creates each instance at most once, even with parallel callers; a class
        // without a usable no-argument constructor fails with IllegalStateException.
        return (T) INSTANCES.computeIfAbsent(type, t -> {
            try {
                return t.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + t.getName(), e);
            }
        });
    }
}
