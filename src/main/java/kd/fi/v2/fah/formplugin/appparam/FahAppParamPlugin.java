/*
 * Sets up the application parameter form. When the form is created it runs the upgrade
 * initialisation check. It locks the new external data model switch if ParamUtils reports a new
 * client, and fills the zero-amount entry parameter from the general ledger setting when that
 * parameter is empty. If the switch is changed on a new client, it is set back to true and an
 * error is shown.
 */
package kd.fi.v2.fah.formplugin.appparam;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.fi.v2.fah.utils.ParamUtils;

public class FahAppParamPlugin extends AbstractFormPlugin {

    /**
     * Guards checkClientType. It starts true and is cleared on the first change, so the setValue
     * that resets the switch does not run the check again. Later changes return at once.
     */
    private boolean userChange = true;

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        ParamUtils.checkUpgradeInit();
    }

    @Override
    public void afterCreateNewData(EventObject e){
        boolean isNewClient = ParamUtils.isNewClient();
        if (isNewClient) {
            getView().setEnable(Boolean.FALSE, "usenewextdatamodel");
        }
        FormDataModel source = (FormDataModel) e.getSource();
        // A value already on the entity is kept. Only a null value falls back to the general
        // ledger setting for the model's organisation, and that lookup needs the source to also be
        // an IParameterModel.
        String zeroAmountParam = Optional.ofNullable(source.getDataEntity().getString("allowzeroamountgenentry"))
                .orElseGet(() -> ParamUtils.getGLZeroAmountParam(((IParameterModel) source).getOrgId()));
        source.getDataEntity().set("allowzeroamountgenentry", zeroAmountParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "usenewextdatamodel":
                checkClientType();
                break;
            default:
                break;
        }
    }

    private void checkClientType() {
        if (userChange) {
            // Cleared before setValue so that the property change raised by the reset returns
            // without a second notification.
            userChange = false;
            boolean isNewClient = ParamUtils.isNewClient();
            if (isNewClient) {
                getModel().setValue("usenewextdatamodel", Boolean.TRUE);
                getView().showErrorNotification(ResManager.loadKDString("不能修改系统参数“启用新外部数据模型”。","FahAppParamPlugin_0", "fi-ai-formplugin", new Object[0]));
            }
        } else {
            return;
        }
    }
}
