// Stand-in for the host platform (kd.bos): the user selects a tab page:
// {"do": "tabSelect", "key": tab control, "tab": tab page key}. The tab's listeners are told.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.container.Tab;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class TabSelect implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        Tab tab = runner.getView().getControl(a.getString("key"));
        tab.select(a.getString("tab"));
    }
}
