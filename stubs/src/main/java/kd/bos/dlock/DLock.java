// Stand-in for the host platform (kd.bos): a lock shared by all servers, known by its key. This host
// keeps the held keys in memory; a key held by another lock cannot be taken.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {
    private static final Set<String> HELD = new HashSet<>();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** A lock that is not kept in the database; the same here. */
    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        synchronized (HELD) {
            locked = locked || HELD.add(key);
            return locked;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
