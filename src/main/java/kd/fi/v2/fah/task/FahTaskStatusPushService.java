package kd.fi.v2.fah.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The status of a background task, pushed by the task and read by the page that polls it. A
 * task is known by its type and id.
 */
public class FahTaskStatusPushService {
    private static final Map<String, FahTaskStatus> STATUS = new ConcurrentHashMap<>();

    private final String key;

    public FahTaskStatusPushService(String taskType, Long taskId) {
        this.key = taskType + "#" + taskId;
    }

    /** The last status pushed; null before the task pushed any. */
    public FahTaskStatus getStatus() {
        return STATUS.get(key);
    }

    public void updateStatus(int percent) {
        FahTaskStatus old = STATUS.get(key);
        updateStatus(percent, old == null ? null : old.getMsg());
    }

    public void updateStatus(int percent, String msg) {
        STATUS.put(key, new FahTaskStatus(percent, msg));
    }
}
