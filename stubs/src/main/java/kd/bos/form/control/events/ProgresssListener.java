// Stand-in for the host platform (kd.bos): listens to a progress bar's polls.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ProgresssListener extends EventListener {
    void onProgress(ProgressEvent e);
}
