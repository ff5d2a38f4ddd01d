/*
 * Edit form for event classes that locks the number once the class is referenced and validates the
 * number before saving. afterBindData disables the number field when EventUtil reports the class
 * is referenced, and hides the save button in view status. On save, beforeDoOperation runs the
 * license check, then cancels the save if the number is not letters, digits and underscores, or if
 * another fah_evt_class record already uses it.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.util.EventUtil;
import kd.fi.v2.fah.utils.LicenseUtil;

public class FahEvtClassEdit extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id = getModel().getValue("id");
        // A missing id or an id of 0 skips the reference lookup.
        if (id != null && Long.parseLong(id.toString()) != 0) {
            if (EventUtil.evtClassIsQuote((Long) id)) {
                getView().setEnable(false, "number");
            }
        }
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            //查看态不显示保存
            getView().setVisible(false, "btnsave");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String keyName = formOperate.getOperateKey();
        if ("save".equals(keyName)) {
            LicenseUtil.checkFahLicenseWithTips(this.getView().getParentView());
            String number=(String) getModel().getValue("number");
            // matches() needs the whole number to fit and + needs at least one character, so both
            // "" and "A-1" are rejected.
            Pattern NumberMatch_Pattern = Pattern.compile("[a-zA-Z0-9_]+");
            if(number == null || !NumberMatch_Pattern.matcher(number).matches()){
                getView().showTipNotification(ResManager.loadKDString("编码只支持英文、数字和下划线。", "FahEvtClassEdit_1", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            QFilter filters = new QFilter("number", "=", number);
            Object id = getModel().getValue("id");
            // Excluding the current id lets a record be saved again with its own unchanged number.
            if(id != null){
                filters.and(new QFilter("id", "!=", id));
            }
            boolean exists = QueryServiceHelper.exists("fah_evt_class", new QFilter[]{filters});
            if (exists) {
                getView().showTipNotification(String.format(ResManager.loadKDString("编码“%1$s”已存在，请重新输入。", "FahEvtClassEdit_2", "fi-ai-formplugin", new Object[0]), number));
                args.setCancel(true);
            }
        }
    }

}
