// Stand-in for the host platform (kd.bos): the record of what plug-ins asked of the host during a run,
// read by the host runner after each action.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

public class Recorder {
    private static final List<String> LINES = new ArrayList<>();

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
