package kd.fi.ai.dap;

import java.util.HashSet;
import java.util.Set;

import kd.bos.mutex.DataMutex;

/**
 * Locks on external data, shared by voucher generation, re-import and disabling, so that only one
 * of them works on a piece of data at a time.
 */
public class MutexRequireUtil {
    private static final String EVENT_OPERATION = "eventmutex";

    /** Locks each key; returns the keys it locked, leaving out those someone else holds. */
    public static Set<Object> eventRequireMutex(String entity, Set<String> keys) {
        Set<Object> locked = new HashSet<>();
        try (DataMutex mutex = DataMutex.create()) {
            for (String key : keys) {
                if (mutex.require(entity, key, EVENT_OPERATION)) {
                    locked.add(key);
                }
            }
        }
        return locked;
    }

    /** Locks each bill of the entity; returns the bills it locked, leaving out those someone else holds. */
    public static Set<Object> requireMutex(Set<Object> billIds, String entity) {
        Set<Object> locked = new HashSet<>();
        try (DataMutex mutex = DataMutex.create()) {
            for (Object id : billIds) {
                if (mutex.require(entity, String.valueOf(id), EVENT_OPERATION)) {
                    locked.add(id);
                }
            }
        }
        return locked;
    }

    public static void batchReleaseForScheme(Set<Object> lockedKeys, String entity) {
        if (lockedKeys == null || lockedKeys.isEmpty()) {
            return;
        }
        try (DataMutex mutex = DataMutex.create()) {
            for (Object key : lockedKeys) {
                mutex.release(entity, String.valueOf(key), EVENT_OPERATION);
            }
        }
    }
}
