// Stand-in for the host platform (kd.bos): the host's thread pools. A task handed over runs at
// once on the caller's thread, so a run of the host runner stays in order.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    /** As executeOnce; the task keeps the caller's request context, which it has here anyway. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
