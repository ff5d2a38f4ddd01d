// Stand-in for the host platform (kd.bos): which plug-in hears that a shown form closed, and
// under what action id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private String className;
    private String actionId;
    private transient Object plugin;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
