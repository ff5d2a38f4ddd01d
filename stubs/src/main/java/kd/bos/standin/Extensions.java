// Stand-in for the host platform (kd.bos): host actions that later screens need (F7, tree
// nodes, web API calls, list export...), kept apart from the core of the runner.
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

final class Extensions {
    private Extensions() {
    }

    /** Plays the action; false when it is not one of the extensions. */
    static boolean act(HostRunner runner, String what, JSONObject action) throws Exception {
        return false;
    }
}
