// Stand-in for the host platform (kd.bos): the user types in a search box and presses enter:
// {"do": "searchEnter", "key": search box, "text": …}.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Search;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class SearchEnter implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        Search search = runner.getView().getControl(a.getString("key"));
        search.enter(a.getString("text"));
    }
}
