package kd.fi.v2.fah.task;

import java.io.Serializable;

/**
 * Where a background task is: its percent done and a message.
 */
public class FahTaskStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int percent;
    private final String msg;

    public FahTaskStatus(int percent, String msg) {
        this.percent = percent;
        this.msg = msg;
    }

    public int getPercent() {
        return percent;
    }

    public String getMsg() {
        return msg;
    }
}
