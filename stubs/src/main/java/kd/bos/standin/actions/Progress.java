// Stand-in for the host platform (kd.bos): the browser polls a started progress bar once:
// {"do": "progress", "key": progress bar}. The runner prints the percent its listeners set.
package kd.bos.standin.actions;

import java.util.ArrayList;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class Progress implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        Control bar = runner.getView().getControl(a.getString("key"));
        ProgressEvent e = new ProgressEvent(bar);
        for (Object l : new ArrayList<>(bar.getListeners())) {
            if (l instanceof ProgresssListener) {
                ((ProgresssListener) l).onProgress(e);
            }
        }
        runner.print("progress: " + e.getProgress() + (e.getText() == null ? "" : " " + e.getText()));
    }
}
