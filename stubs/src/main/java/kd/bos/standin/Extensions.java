// Stand-in for the host platform (kd.bos): host actions that later screens need (F7, tree
// nodes, web API calls, list export...). An action "fooBar" is played by the class
// kd.bos.standin.actions.FooBar, a RunnerAction, so each lives in a file of its own.
package kd.bos.standin;

import com.alibaba.fastjson.JSONObject;

final class Extensions {
    private Extensions() {
    }

    /** Plays the action; false when no class plays it. */
    static boolean act(HostRunner runner, String what, JSONObject action) throws Exception {
        String name = "kd.bos.standin.actions." + Character.toUpperCase(what.charAt(0)) + what.substring(1);
        Class<?> type;
        try {
            type = Class.forName(name);
        } catch (ClassNotFoundException e) {
            return false;
        }
        ((RunnerAction) type.getDeclaredConstructor().newInstance()).play(runner, action);
        return true;
    }
}
