/*
 * Parameter dialog for event creation. afterCreateNewData sets which panels show from the show
 * parameters and fills the bill status combo from the target entity's metadata. propertyChanged
 * toggles panels as the radio groups change. Clicking OK validates the inputs, builds a string map
 * from the form and the show parameters, returns it to the parent and closes the dialog; a failed
 * check shows a tip and leaves the dialog open.
 */
package kd.fi.v2.fah.formplugin.eventcenter.opparam;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.v2.fah.constant.BuildVoucherServiceParamConstants;
import kd.fi.v2.fah.utils.StringUtils;

public class FahEvtCreateParamEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered here, so click handles that button.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // When the caller had no rows selected, bill range "1" is rejected, because it would
            // run on an empty selection.
            if ("true".equals(getView().getFormShowParameter().getCustomParam("isSelectNoData"))
                    && "1".equals(getModel().getValue("radiogroup_bill").toString())) {
                getView().showTipNotification(ResManager.loadKDString("单据列表未勾选数据，请先选择数据。",
                        "FahEvtCreateParamEdit_0", "fi-ai-formplugin", new Object[0]));
                return;
            }
            HashMap<String, String> paramMap = new HashMap(12);

            // Range "2" needs organisations, both dates and a bill status, and adds them to the
            // map; any other range sends none of these keys.
            if ("2".equals(getModel().getValue("radiogroup_bill").toString())) {
                DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("org");
                if (orgs == null || orgs.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请填写来源组织。",
                            "FahEventNewTaskPlugin_3", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                Date startDate = (Date) getModel().getValue("startdate");
                Date endDate = (Date) getModel().getValue("enddate");
                if (startDate == null || endDate == null) {
                    getView().showTipNotification(ResManager
                            .loadKDString("请填写日期范围。", "FahEvtCreateParamEdit_2", "fi-ai-formplugin", new Object[0]));
                    return;
                }
                // Integer division truncates partial days. Jan 1 00:00 to Feb 1 00:00 is 31 days
                // and passes; 31 days 23 hours also gives 31 and passes; 32 full days is rejected.
                int days = (int) ((endDate.getTime() - startDate.getTime()) / (1000 * 3600 * 24));
                if (days > 31) {
                    getView().showTipNotification(ResManager.loadKDString("日期范围间隔不得超过一个月。",
                            "FahEvtCreateParamEdit_1", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                String billstatus = (String) getModel().getValue("billstatus");
                if (StringUtils.isEmpty(billstatus)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择单据状态。",
                            "FahEvtCreateParamEdit_3", "fi-ai-formplugin", new Object[0]));
                    return;
                }

                // Each row's fbasedataid primary key is cast to Long; the set removes repeated
                // organisations before they are serialised as a JSON array.
                Set<Long> orgPkSet = orgs.stream()
                        .map(org -> (Long) org.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                paramMap.put("orgs", JSON.toJSONString(orgPkSet));
                // Dates travel as epoch milliseconds in strings.
                paramMap.put("startDate", Long.toString(startDate.getTime()));
                paramMap.put("endDate", Long.toString(endDate.getTime()));
                paramMap.put("billstatus", billstatus);
            }

            paramMap.put("radiogroup_bill", getModel().getValue("radiogroup_bill").toString());

            paramMap.put("radiogroup_op", getModel().getValue("radiogroup_op").toString());
            String radioGroupOp = (String) getModel().getValue("radiogroup_op");
            // Operation "3" selects the GL task groups with preview off and "4" the XLA groups
            // with preview on; any other value adds neither includeTaskGrp nor isPreview.
            if ("3".equals(radioGroupOp)) {
                paramMap.put("includeTaskGrp", BuildVoucherServiceParamConstants.TaskGrps_Bill_To_GL);
                paramMap.put("isPreview", "false");
            }

            if ("4".equals(radioGroupOp)) {
                paramMap.put("includeTaskGrp", BuildVoucherServiceParamConstants.TaskGrps_Bill_To_XLA);
                paramMap.put("isPreview", "true");
            }

            paramMap.put("pageId", (String) getView().getFormShowParameter().getCustomParam("pageId"));
            paramMap.put("operateKey",
                    getView().getFormShowParameter().getCustomParam("operateKey"));

            // The map key is operatorName, but its value comes from the "operateName" show
            // parameter.
            paramMap.put("operatorName",
                    getView().getFormShowParameter().getCustomParam("operateName"));
            paramMap.put("entityId",
                    getView().getFormShowParameter().getCustomParam("entityId"));

            paramMap.put("create_mode", (String) getView().getFormShowParameter()
                    .getCustomParam("create_mode"));

            getView().returnDataToParent(paramMap);

        }
        // Every click that gets this far closes the dialog, including after a successful return;
        // the validation failures return earlier and keep it open.
        getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no rows selected the range is forced to "2" so the user must give a range;
        // otherwise the range panel starts hidden.
        if ("true".equals(getView().getFormShowParameter().getCustomParam("isSelectNoData"))) {
            getModel().setValue("radiogroup_bill", "2");
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"rangeflexpanel"});
        }

        if ("true".equals(getView().getFormShowParameter().getCustomParam("hide_bill_range"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        }

        if ("true".equals(getView().getFormShowParameter().getCustomParam("hide_tips"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap_tips"});
        }

        // The entityId parameter names the bill entity whose statuses fill the combo.
        String billNumber = (String) getView().getFormShowParameter().getCustomParam("entityId");
        buildComboEditValue(billNumber);

    }

    private void buildComboEditValue(String billNumber) {
        // Each early return leaves the combo with its existing items: no name, no metadata, or no
        // billstatus property.
        if (billNumber == null || billNumber.isEmpty()) {
            return;
        }
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(billNumber);
        if (billMainType == null) {
            return;
        }
        // The cast requires the billstatus property to be a BillStatusProp.
        BillStatusProp statusProp = (BillStatusProp) billMainType.getProperty("billstatus");
        if (statusProp == null) {
            return;
        }
        List<BillStatusProp.StatusItemPro> statusItems = statusProp.getStatusItems();
        LinkedList<ComboItem> items = new LinkedList();
        // Each status adds one combo item, with its key as the value and its name as the caption,
        // in metadata order.
        for (BillStatusProp.StatusItemPro statusItem : statusItems) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(statusItem.getStatusKey());
            comboItem.setCaption(statusItem.getStatusName());
            items.add(comboItem);

        }
        ((ComboEdit) getControl("billstatus")).setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        if (propName.equals("radiogroup_bill")) {// 单据范围
            // Only the first entry of the change set is read.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if ("2".equals(newValue)) {
                getView().setVisible(Boolean.TRUE, new String[]{"rangeflexpanel"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"rangeflexpanel"});
            }
        } else if (propName.equals("radiogroup_op")) {// 操作：
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // Operation "4" hides the GL panel and any other value shows it, matching the "4"
            // branch in click that sends the XLA groups.
            if ("4".equals(newValue)) {
                getView().setVisible(Boolean.FALSE, new String[]{"glflexpanel"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"glflexpanel"});
            }
        }
    }

}
