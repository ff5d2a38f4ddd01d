// Stand-in for the host platform (kd.bos): the base of bill form plug-ins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e) {
    }
}
