// Stand-in for the host platform (kd.bos.ext): runs background tasks. The stand-in runs each task
// at once on the calling thread, so a run of the host runner stays in order.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ThreadService {
    public static void execute(Runnable task, TaskType type) {
        task.run();
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type) {
        CompletableFuture<T> f = new CompletableFuture<>();
        try {
            f.complete(task.call());
        } catch (Exception e) {
            f.completeExceptionally(e);
        }
        return f;
    }
}
