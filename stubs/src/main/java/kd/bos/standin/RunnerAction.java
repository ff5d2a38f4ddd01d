// Stand-in for the host platform (kd.bos): one kind of user or host action the runner plays.
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

public interface RunnerAction {
    void play(HostRunner runner, JSONObject action) throws Exception;
}
