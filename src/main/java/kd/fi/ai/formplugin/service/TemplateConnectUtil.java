/*
 * Opens the template reference page for the rows selected in the list control "billlistap". It
 * refuses if nothing is selected or if any selected primary key is shorter than 10 characters. The
 * selected ids and the list's entity type id go to the new page as custom parameters.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.mvc.list.AbstractListView;

/**
 * description: 模板引用和对应帮助方法
 */

public class TemplateConnectUtil {

    public static final String TEMPLATE_CONNECT = "tbltemplateconnect";

    public static final String AI_TEMPLATECONNECT = "ai_templateconnect";

    /**
     * The view must be a list view that holds a BillList named billlistap, because both getControl
     * and getEntityNumber cast to these types.
     */
    public void showTemplateConnectEditView(IFormView view, IDataModel model){
        BillList billList = (BillList) view.getControl("billlistap");

        ListSelectedRowCollection rows = billList.getSelectedRows();
        //获取选择的行
        if (null != rows && !rows.isEmpty()) {
            // 获取选中的参数
            List<String> ids = new ArrayList<>(rows.size());
            // Primary keys are turned into strings, so the length check and the "ids" parameter
            // both use their text form.
            rows.forEach(row -> ids.add(String.valueOf(row.getPrimaryKeyValue())));

            for (String strId : ids) {
                // One short id such as "1001" (4 characters) stops the whole action before any
                // page opens.
                if (strId.length() < 10) { // 预置数据ID过短
                    view.showTipNotification(ResManager.loadKDString("预置数据不能查看模板引用。", "TemplateConnectUtil_01",
                            "fi-ai-formplugin", new Object[0]));
                    return;
                }
            }

            String entityNumber = getEntityNumber(view);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(AI_TEMPLATECONNECT);
            // The page opens as a new main tab under the "_submaintab_" target, with this view as
            // its parent.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            showParameter.setParentPageId(view.getPageId());
            showParameter.setCustomParam("ids", ids);
            showParameter.setCustomParam("entitynumber", entityNumber);

            view.showForm(showParameter);
        }  else {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TemplateConnectUtil_2",
                    "fi-ai-formplugin", new Object[0]));
        }
    }

    private String getEntityNumber(IFormView view) {
        // Turns the list's bill form id into the entity type id through the cached form
        // configuration.
        String entity =((AbstractListView) view).getBillFormId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }
}
