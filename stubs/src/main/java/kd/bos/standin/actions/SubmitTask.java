// Stand-in for the host platform (kd.bos): a background task (a Callable of the app, built with its
// constructor's arguments) is handed to the host's thread service and its result read back:
// {"do": "submitTask", "class": …, "args": [...]}. The runner prints the Future's result.
package kd.bos.standin.actions;

import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class SubmitTask implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) throws Exception {
        Class<?> type = Class.forName(a.getString("class"));
        JSONArray args = a.getJSONArray("args") == null ? new JSONArray() : a.getJSONArray("args");
        for (Constructor<?> c : type.getConstructors()) {
            if (c.getParameterCount() != args.size()) {
                continue;
            }
            Type[] types = c.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = args.getObject(i, types[i]);
            }
            Callable<?> task = (Callable<?>) c.newInstance(values);
            runner.print("result: " + ThreadService.submit(task, TaskType.FEA_EXPORT_TASK).get());
            return;
        }
        throw new IllegalArgumentException("no constructor with " + args.size() + " arguments on " + type.getName());
    }
}
