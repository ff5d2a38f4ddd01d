/*
 * Backs a dialog that edits one relation plugin entry, a plugin value and its description. On open
 * a non-blank JSON "data" param is parsed into the same DTO class to fill both fields. After the
 * btnok operation succeeds, both values are packed into that DTO, returned to the parent as JSON,
 * and the dialog closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationPluginDto;

public class FahEvtRelationPluginSetEdit extends AbstractFormPlugin {
    private static final String Key_btnOK = "btnok";
    private static final String PLUGIN = "plugin";
    private static final String DESCRIPTION = "description";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_btnOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String data = (String)this.getView().getFormShowParameter().getCustomParam("data");
        if(StringUtils.isNotBlank(data)) {
            EvtRuleRelationPluginDto pluginDto = JSON.parseObject(data, EvtRuleRelationPluginDto.class);
            this.getModel().setValue(PLUGIN, pluginDto.getPlugin());
            this.getModel().setValue(DESCRIPTION, pluginDto.getDescription());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if(Key_btnOK.equals(args.getOperateKey())) {
            if(args.getOperationResult().isSuccess()) {
                // The returned JSON has the same DTO shape that afterCreateNewData reads, so the
                // parent can pass it back as "data" to reopen the dialog with these values.
                EvtRuleRelationPluginDto pluginDto = new EvtRuleRelationPluginDto((String)this.getModel().getValue(PLUGIN),
                                (String)this.getModel().getValue(DESCRIPTION));
                this.getView().returnDataToParent(JSON.toJSONString(pluginDto));
                this.getView().close();
            }
        }
    }
}
