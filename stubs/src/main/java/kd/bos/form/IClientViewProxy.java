// Stand-in for the host platform (kd.bos): the page's channel of actions to the browser.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    /** Like invokeControlMethod, sent before the page's other actions. */
    void preInvokeControlMethod(String key, String methodName, Object[] args);
}
