/*
 * Backs a form that edits one dispatch scheme entry, whose entry grid lists event generation
 * rules. New data takes "zone" and "number" from the caller's custom parameters. The add-row
 * button opens a modal multi-select rule list filtered by "zone" and "sourceBill", and its close
 * callback rebuilds the grid from the picked rules. propertyChanged keeps each row's rule_name
 * equal to its rule's name. Save is blocked while the grid is empty, and a successful save hands
 * the record id back to the opener and closes the form.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 规则绑定-表单插件
 */
public class FahEventDispatchSchemeEntryEdit extends AbstractFormPlugin {

    /**
     * Key of the rule grid, shared by binding, the lookup preselection, the close callback and the
     * save check.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_addrow");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The number is copied only when the "number" parameter is non-empty, so an absent
        // parameter leaves the field at its default.
        getModel().setValue("valuezone", getValueZone());
        String number = (String) getView().getFormShowParameter().getCustomParam("number");
        if (StringUtils.isNotEmpty(number)) {
            getModel().setValue("number", number);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clearing the changed flag means closing never asks about unsaved edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only the save operation is checked; an empty grid cancels it after validateCanSave shows
        // its tip.
        if ("save".equals(key) && !validateCanSave()) {
            args.setCancel(true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A record with a nonzero id is already saved, so its number is locked against edits.
        if ((getModel().getValue("id") != null) && ((long) getModel().getValue("id") != 0)) {
            getView().setEnable(false, "number");
        }
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        int index = 0;
        // rule_name is refilled row by row from each referenced rule's name, with index following
        // the collection order.
        for (DynamicObject obj : entryentity) {
            this.getModel().setValue("rule_name", obj.getDynamicObject("evtgenrule").getString("name"), index);
            index++;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_addrow":
                ListShowParameter parameter = new ListShowParameter();
                parameter.setFormId("bos_templatetreelistf7");
                parameter.setLookUp(true);
                //  单据的formId
                parameter.setBillFormId("fah_evt_gen_rule");
                //  设置是否多选
                parameter.setMultiSelect(true);
                //  设置选中的行
                parameter.setSelectedRows(getSelectRowPks());
                // The lookup lists only rules whose sourceentry equals the "zone" parameter and
                // whose group equals the "sourceBill" parameter.
                QFilter qFilter = new QFilter("sourceentry", "=", getValueZone());
                qFilter.and("group", "=", getSourceBill());
                parameter.getListFilterParameter().setFilter(qFilter);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                parameter.getOpenStyle().setInlineStyleCss(css);
                //  设置打开方式
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The action id "event_rule" is how closedCallBack recognises this lookup's
                // result.
                parameter.setCloseCallBack(new CloseCallBack(this, "event_rule"));
                this.getView().showForm(parameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        Object returnData = event.getReturnData();
        // A cancelled or empty lookup returns here and leaves the grid untouched.
        if (StringUtils.isEmpty(returnData)) {
            return;
        }
        switch (event.getActionId()) {
            case "event_rule":
                // Old rows are deleted first, so a selection replaces the grid rather than
                // appending. For example, picking three rules gives rows 0 to 2, each with its
                // evtgenrule set to a picked primary key; each of those sets goes through
                // propertyChanged, which fills rule_name.
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, ((ListSelectedRowCollection) returnData).size());
                int index = 0;
                for (ListSelectedRow data : (ListSelectedRowCollection) returnData) {
                    this.getModel().setValue("evtgenrule", data.getPrimaryKeyValue(), index++);
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("evtgenrule".equals(propertyName)) {
            if (null != newValue) {
                // The row's rule_name takes the new rule's name, and it is cleared when the rule
                // reference is cleared.
                this.getModel().setValue("rule_name", ((DynamicObject) newValue).getString("name"),
                    e.getChangeSet()[0].getRowIndex());
            } else {
                this.getModel().setValue("rule_name", null, e.getChangeSet()[0].getRowIndex());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        // The id goes to the opener as a long only after the save succeeded; a failed save keeps
        // the form open.
        if ("save".equals(key) && args.getOperationResult().isSuccess()) {
            getView().returnDataToParent(ObjectConverterFactory.getLong(this.getModel().getValue("id")));
            getView().close();
        }
    }

    private boolean validateCanSave() {
        DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRYENTITY);
        if (objs == null || objs.isEmpty()) {
            getView()
                .showTipNotification(ResManager.loadKDString("请新增事件规则分录。", "FahEventDispatchSchemeEntryEdit_1",
                    "fi-ai-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private String getSourceBill() {
        return (String) getView().getFormShowParameter().getCustomParam("sourceBill");
    }

    private String getValueZone() {
        return (String) getView().getFormShowParameter().getCustomParam("zone");
    }

    /**
     * Collects the ids of the rules already in the grid, so the lookup opens with them
     * preselected.
     */
    private Object[] getSelectRowPks() {
        DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Long> list = (List) objs.stream()
            .map(obj -> obj.getDynamicObject("evtgenrule").getLong("id")).collect(Collectors.toList());
        return list.toArray();
    }

}
