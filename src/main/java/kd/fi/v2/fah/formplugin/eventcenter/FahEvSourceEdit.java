/*
 * Edit-form plugin for event source records. It locks the number once a record is saved, opens
 * records whose enable value is 1 in view status, and cancels a save when another fah_evt_source
 * record already uses the same number.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 事件源配置，编辑界面插件
 */
public class FahEvSourceEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id = this.getModel().getValue("id");
        // A nonzero id marks a saved record, and its number can no longer be edited.
        if (id != null && Long.parseLong(id.toString()) != 0L) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
        }

        // An enable value of 1 switches the whole form to view status.
        int status = (Integer)this.getModel().getValue("enable");
        if (status == 1) {
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String keyName = ((FormOperate)args.getSource()).getOperateKey();
        if ("save".equals(keyName)) {
            String number = (String)this.getModel().getValue("number");
            // Looks for another record with the same number. The id filter excludes the record
            // being edited and is skipped when id is null, and any match cancels the save.
            QFilter filters = new QFilter("number", "=", number);
            Object id = this.getModel().getValue("id");
            if (id != null) {
                filters.and(new QFilter("id", "!=", id));
            }

            if (QueryServiceHelper.exists("fah_evt_source", new QFilter[]{filters})) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该外部系统编码已存在", "FahEvSourceEdit_0", "fi-ai-formplugin", new Object[0]), number));
                args.setCancel(true);
            }
        }

    }
}
