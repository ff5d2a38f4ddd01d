// Stand-in for the host platform (kd.bos): a split container; a plug-in collapses or opens its panels.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void setCollapse(String panelKey, boolean collapse) {
        record("setCollapse(" + panelKey + ", " + collapse + ")");
    }
}
