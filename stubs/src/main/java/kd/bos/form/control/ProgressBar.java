// Stand-in for the host platform (kd.bos): a progress bar; once started, the browser polls it and
// its listeners say how far the work is (the runner's "progress" action is one poll).
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        record("start");
    }

    public void stop() {
        started = false;
        record("stop");
    }

    public boolean isStarted() {
        return started;
    }

    public void setPercent(int percent) {
        this.percent = percent;
        record("setPercent: " + percent);
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        record("setPercent: " + percent + " " + text);
    }

    public int getPercent() {
        return percent;
    }
}
