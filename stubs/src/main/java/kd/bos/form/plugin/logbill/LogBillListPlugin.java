// Stand-in for the host platform (kd.bos): the base of list plug-ins on log bills.
package kd.bos.form.plugin.logbill;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogBillListPlugin extends AbstractListPlugin {
}
