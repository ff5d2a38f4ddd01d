/*
 * Collects log lines for one build task, identified by its key, in the order info is called;
 * getLines returns the list itself, so callers see later additions.
 */
package kd.fi.ai.mservice.builder.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 凭证生成的过程日志，按生成任务的标识归集
 */
public class BuildVchLogger {
    private final String taskKey;
    private final List<String> lines = new ArrayList<>();

    public BuildVchLogger(String taskKey) {
        this.taskKey = taskKey;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public void info(String line) {
        lines.add(line);
    }

    public List<String> getLines() {
        return lines;
    }
}
