/*
 * List plugin for event classes that inspects each operation before it runs, reading the operate
 * key from the FormOperate source after the base handler runs.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class FahEvtClassList extends AbstractListPlugin{

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String keyName = formOperate.getOperateKey();
        if ("delete".equals(keyName)) {
        }
    }

}
