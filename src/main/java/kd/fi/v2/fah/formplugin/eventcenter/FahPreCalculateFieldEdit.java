/*
 * Serves the pre-calculation field edit page. Clicking the "expression" field opens a modal form
 * configured for page "fah_evt_precalculate" and that field. When that form closes, the
 * description it returns is written into the field whose key was used as the callback action id.
 * If no form is configured, a tip is shown and nothing opens.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 预提计算-字段编辑
 **/
public class FahPreCalculateFieldEdit extends AbstractFormPlugin implements ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"expression"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "expression":
                this.showDynamicExtractFieldForm("fah_evt_precalculate", "expression", getDynExtractFieldModel());
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        // The action id is the field key; the field shows the description of the returned value set.
        if (returnData != null) {
            this.getModel().setValue(evt.getActionId(), ((Map<?, ?>) returnData).get("dynFldDesc"));
        }
    }

    private DynamicExtractFieldValueSetData getDynExtractFieldModel() {

        return null;
    }

    private void showDynamicExtractFieldForm(String sourcePage, String sourceField, DynamicExtractFieldValueSetData model) {

        // The form id is looked up by source page and field; an empty result means no
        // dynamic-field form is configured for that pair.
        String formId = ExtractFieldUtils.getFormIdBySourcePageAndField(sourcePage, sourceField);
        if (StringUtils.isEmpty(formId)) {
            this.getView().showTipNotification(ResManager.loadKDString("字段未配置动态字段取值配置。", "FahPreCalculateFieldEdit_0", "fi-ai-common"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the source field key, which closedCallBack uses as the field to set.
        parameter.setCloseCallBack(new CloseCallBack(this, sourceField));
        parameter.setCustomParam("sourcePage", sourcePage);
        parameter.setCustomParam("sourcePageField", sourceField);
        // Page id and source bill are passed through unchanged from this form's own show
        // parameters.
        parameter.setCustomParam("sourcePageId", this.getView().getFormShowParameter().getCustomParam("sourcePageId"));
        parameter.setCustomParam("sourceBill", this.getView().getFormShowParameter().getCustomParam("sourceBill"));
        // SOURCE_MODEL is sent only when a model exists, serialized to Base64.
        if (model != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(model));
        }
        this.getView().showForm(parameter);
    }
}
