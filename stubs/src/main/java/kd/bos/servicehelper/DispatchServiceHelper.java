// Stand-in for the host platform (kd.bos): calls a micro-service of another app. The service
// "Name" of app "app" in cloud "cloud" is the class kd.<cloud>.<app>.mservice.<Name>Impl, made
// with its no-argument constructor; the method is the public one with that name and as many
// parameters.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl";
        try {
            Class<?> type = Class.forName(className);
            int count = params == null ? 0 : params.length;
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == count) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " on service " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + className, e);
        }
    }
}
