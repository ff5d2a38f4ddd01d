/*
 * Edits an event type record. A saved record that is referenced elsewhere gets its number locked,
 * and view mode hides the save button. Save runs license, number-format and uniqueness checks
 * against fah_evt_type, cancelling the save with a tip on failure.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.util.EventUtil;
import kd.fi.v2.fah.utils.LicenseUtil;

public class FahEvtTypeEdit extends AbstractFormPlugin  {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id =  this.getModel().getValue("id");
        // An id of 0 marks an unsaved record, which cannot be referenced yet.
        if (id != null && Long.parseLong(id.toString()) != 0) {
            if(EventUtil.evtTypeIsQuote((Long)id)){
                this.getView().setEnable(false, "number");
            }
        }
        // 如果是浏览状态，隐藏保存按钮
        FormShowParameter parent = this.getView().getFormShowParameter();
        OperationStatus o = parent.getStatus();
        if (OperationStatus.VIEW.equals(o)) {
            this.getView().setVisible(false, "btnsave");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String keyName = formOperate.getOperateKey();
        if("save".equals(keyName)){
            LicenseUtil.checkFahLicenseWithTips(this.getView().getParentView());
            String number = (String)this.getModel().getValue("number");
            // The whole number must be one or more ASCII letters, digits or underscores: "EVT_01"
            // passes, while "evt-01" or an empty string fail.
            Pattern NumberMatch_Pattern = Pattern.compile("[a-zA-Z0-9_]+");
            if( number == null || !NumberMatch_Pattern.matcher(number).matches() ) {
                getView().showTipNotification(ResManager.loadKDString("编码只支持英文、数字和下划线。", "FahEvtTypeEdit_0", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFilter filters = new QFilter("number", "=",  number);
            Object id = this.getModel().getValue("id");
            // Excluding the record's own id lets a record be re-saved with an unchanged number.
            if(id != null) {
                filters.and(new QFilter("id", "!=", id));
            }
            if (QueryServiceHelper.exists("fah_evt_type", new QFilter[]{filters})) {
                getView().showTipNotification(String.format(ResManager.loadKDString("编码“%1$s”已存在，请重新输入。", "FahEvtTypeEdit_1", "fi-ai-formplugin", new Object[0]),number));
                args.setCancel(true);
            }
        }
    }
}
