// Stand-in for the host platform (kd.bos): a public static method that a page's plug-in calls with
// its page: {"do": "callWithView", "class": …, "method": …, "args": [...]}; the page is the first
// argument, the JSON args the rest. The runner prints the result.
package kd.bos.standin.actions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class CallWithView implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) throws Exception {
        Class<?> type = Class.forName(a.getString("class"));
        JSONArray args = a.getJSONArray("args") == null ? new JSONArray() : a.getJSONArray("args");
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(a.getString("method")) || !Modifier.isStatic(m.getModifiers())
                || m.getParameterCount() != args.size() + 1 || !m.getParameterTypes()[0].isAssignableFrom(IFormView.class)) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            values[0] = runner.getView();
            for (int i = 1; i < types.length; i++) {
                values[i] = args.getObject(i - 1, types[i]);
            }
            Object result = m.invoke(null, values);
            if (m.getReturnType() != void.class) {
                runner.print("result: " + result);
            }
            return;
        }
        throw new IllegalArgumentException("no static method " + a.getString("method") + "(IFormView, " + args.size() + " more) on " + type.getName());
    }
}
