/*
 * Lists the voucher templates that refer to the fields being changed, each with a message, so the
 * user can open and inspect them. The caller passes a Base64-serialized map, which is keyed by
 * string and then by template id, with sets of strings as values. DataModelDaoImpl turns this map
 * into display rows, and the rows fill the entry grid. Clicking a template code opens that
 * template in a new main tab.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * 凭证模板字段引用列表插件
 *
 */
public class FahVchTemplateFieldRefList extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * 分录标识
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * These keys serve both as the entry's field names and as the keys of each display-row map, so
     * generateDisplayData has to produce maps that use them.
     */
    public static final String TEMPLATE_NUMBER = "templatenumber";
    public static final String TEMPLATE_NAME = "templatename";
    public static final String TEMPLATE_ID = "templateid";
    public static final String MESSAGE = "message";

    /**
     * 初始化数据
     * @param e e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 取得之前传入的有引用的凭证模板信息
        Map<String, Map<Long, Set<String>>> map = SerializationUtils.deSerializeFromBase64(
                (String) this.getView().getFormShowParameter().getCustomParam("map"));
        // 生成显示数据
        List<Map<String, String>> list = DataModelDaoImpl.generateDisplayData(map);
        // 创建相应的分录并填充显示数据
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, list.size());
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> entry = list.get(i);
            // The id comes back as a string and is converted to Long, because hyperLinkClick later
            // reads it as a Long.
            this.getModel().setValue(TEMPLATE_ID, ObjectConverterFactory.getLong(entry.get(TEMPLATE_ID)), i);
            this.getModel().setValue(TEMPLATE_NUMBER, entry.get(TEMPLATE_NUMBER), i);
            this.getModel().setValue(TEMPLATE_NAME, entry.get(TEMPLATE_NAME), i);
            this.getModel().setValue(MESSAGE, entry.get(MESSAGE), i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册超链接点击事件
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Only clicks on the template code column do anything. The template id is taken from the same
     * row.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        int rowIndex = evt.getRowIndex();

        if (TEMPLATE_NUMBER.equals(key)) {
            // 跳转到凭证模板修改页面
            Long pkid = (Long) this.getModel().getValue(TEMPLATE_ID, rowIndex);
            showTemplateEditForm(pkid);
        }
    }

    /**
     * 打开凭证模板修改页面
     * @param pkValue pkid
     */
    private void showTemplateEditForm(Long pkValue) {
        // The template opens in the main new-tab area as a child of this page, with status "VIEW".
        // The key is passed as a string under "pkvalue".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_vchtemplateedit");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCustomParam("status", "VIEW");
        showParameter.setCustomParam("pkvalue", pkValue.toString());
        this.getView().showForm(showParameter);
    }
}
