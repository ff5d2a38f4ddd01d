// Stand-in for the host platform (kd.bos): the base of list plug-ins. The host calls setFilter before it
// queries the list's rows, and the hyperlink and operation events as the user acts.
package kd.bos.list.plugin;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
