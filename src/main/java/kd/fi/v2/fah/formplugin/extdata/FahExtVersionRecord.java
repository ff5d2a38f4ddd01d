/*
 * Lists the versions of the data models whose ids the caller passes as a JSON array. Each model
 * gets one read-only entry row holding its code, name, version, record count, effective and expiry
 * times, and the names of the users who enabled and disabled it. Clicking a row's version link
 * checks that the model still exists, then opens it read-only in a floating window.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class FahExtVersionRecord extends AbstractFormPlugin implements HyperLinkClickListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // The ids arrive as a JSON string under the "idArrey" parameter. One entry row is created
        // per model returned by the query, in the order the query returns them.
        Long[] ids = SerializationUtils.fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("idArrey"), Long[].class);
        DynamicObjectCollection dataModels = DataModelDaoImpl.queryDataModelColById(ids);
        int i = 0;
        for (DynamicObject dataModel : dataModels) {
            //事项记录数默认取引用数据个数
            int extdatacount = dataModel.getInt("refdatacnt");
            // 最新版本时，统计此id模型的事项记录数
            if ("1".equals(dataModel.getString("latestversion"))) {
                extdatacount = DataModelDaoImpl.getEventRecordCounts(dataModel.getLong("id"));
            }
            // Rows are added one at a time, so index i always points at the row just created.
            this.getModel().batchCreateNewEntryRow("entryentity", 1);
            //模型id
            model.setValue("modelid", Long.valueOf(dataModel.getLong("id")), i);
            //模型编码
            model.setValue("number", dataModel.getString("number"), i);
            //模型名称
            model.setValue("name", dataModel.getString("name"), i);
            //模型版本
            if (StatusEnum.UNPUBLISHED.getCode().equals(dataModel.getString("status"))) {
                // Unpublished models show a localized text instead of a number, so the version
                // column holds either text or versionnum.
                model.setValue("version", ResManager.loadKDString("未发布", "FahExtVersionRecord_0",
                        "fi-ai-formplugin", new Object[0]), i);
            } else {
                model.setValue("version", dataModel.getInt("versionnum"), i);
            }
            //数据条数
            model.setValue("extdatacount", extdatacount, i);
            //生效时间
            Date enabledtime = dataModel.getDate("enabledtime");
            Date disabledtime = dataModel.getDate("disabledtime");
            model.setValue("effectivetime", enabledtime, i);
            //失效时间
            model.setValue("expirationtime", disabledtime, i);
            //生效者
            DynamicObject enabler = DataModelDaoImpl.queryUserName(dataModel.getLong("enabledby"));
            //失效者
            DynamicObject disabler = DataModelDaoImpl.queryUserName(dataModel.getLong("disabledby"));
            // If no user is found for the enabler or disabler id, the cell is left empty instead
            // of failing.
            model.setValue("enabler", enabler != null ? enabler.getString("name") : null, i);
            model.setValue("disabler", disabler != null ? disabler.getString("name") : null, i);
            i++;
        }


    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Only the "version" column reacts to a click. The model id is read from the clicked row's
     * hidden modelid field.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        Long modelId = (Long) this.getModel().getValue("modelid", evt.getRowIndex());

        if ("version".equals(key)) {

            DynamicObjectCollection dyns = QueryServiceHelper.query("fah_ext_datamodel", "id",
                    new QFilter[]{
                            new QFilter("id", "=", modelId)
                    });
            // The model is queried again first, because it may have been deleted since the list
            // was built. In that case an error is shown and no form opens.
            if (dyns == null || dyns.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("模型不存在。", "FahExtVersionRecord_1",
                        "fi-ai-formplugin", new Object[0]));
                return;
            }
            FormShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("fah_ext_datamodel");
            showParameter.setCustomParam("id", modelId);
            // The viewVersion flag and VIEW status open the model read-only. The window floats at
            // the bottom right and covers 92% of the width and 86% of the height.
            showParameter.setCustomParam("viewVersion", true);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Floating);
            openStyle.setFloatingDirection(FloatingDirection.BottomRight);
            StyleCss css = new StyleCss();
            css.setHeight("86%");
            css.setWidth("92%");
            openStyle.setInlineStyleCss(css);
            showParameter.setOpenStyle(openStyle);
            getView().showForm(showParameter);
        }

    }

}
