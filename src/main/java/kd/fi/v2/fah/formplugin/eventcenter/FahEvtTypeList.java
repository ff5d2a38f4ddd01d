/*
 * List plugin for event types that runs the base plugin's beforeDoOperation, then reads the
 * operation key and tests for delete.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

public class FahEvtTypeList extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String keyName = formOperate.getOperateKey();
        if("delete".equals(keyName)){
        }
    }


}
