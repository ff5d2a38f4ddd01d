/*
 * Edits the assistant-dimension settings of one voucher template. afterCreateNewData decodes the
 * template's JSON through the subclass and shows it. The OK button gets the settings back from the
 * subclass, validates them against the template's entry and returns them to the parent. The two
 * description fields open modal child forms for the current dimension row, and closedCallBack
 * writes their results back into that row by action id. Changes to flexmapping keep a page-cached
 * list of flex structure ids, and that list supplies the mappingtype combo items.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAgrs;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

/**
 * 凭证模板核算维度设置界面的公共处理：打开时把模板传入的设置（参数 vchassts）显示到核算维度、影响因素、业财映射三个分录，
 * 确定时取回设置并校验引用的分录后返回模板；核算维度的固定资料（asstexpdesc）和表达式（asstfieldexpdesc）在下级界面设置。
 * 子类负责设置对象与界面之间的转换。
 */
public abstract class AbstractVchAsstEdit extends AbstractFormPlugin {
    protected static final String PARAM_ASSTS = "vchassts";
    protected static final String ENTRY_ASSTITEM = "asstitemsubentry";
    protected static final String ENTRY_FLEXMAPPING = "flexmappingentry";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_ASSTEXPDESC = "asstexpdesc";
    private static final String KEY_ASSTFIELDEXPDESC = "asstfieldexpdesc";
    /**
     * Page-cache key for a JSON list of flex structure ids. propertyChanged and
     * setFlexMappingPageCache write it, and searchFlexComboItem reads it.
     */
    private static final String CACHE_FLEXSTRUC = "flexstrucids";

    /** 模板传入的 JSON 转为核算维度设置。 */
    public abstract AbstractVchTplAsst transToIVchTplAsst(String json);

    /** 由界面取得核算维度设置；校验不通过时提示并返回 null。 */
    public abstract AbstractVchTplAsst getVchTempAssts();

    /** 把核算维度设置显示到界面。 */
    public abstract void setVchTempAssts(AbstractVchTplAsst asst);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click only receives these controls, so the keys registered here must match the ones
        // tested in click.
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL, KEY_ASSTEXPDESC, KEY_ASSTFIELDEXPDESC);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CacheBuildTree.setPageCache(getView().getFormShowParameter(), getPageCache());
        String json = (String) getView().getFormShowParameter().getCustomParam(PARAM_ASSTS);
        // With no settings passed, the entries stay as newly created.
        if (StringUtils.isNotBlank(json)) {
            setVchTempAssts(transToIVchTplAsst(json));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Keys are compared ignoring case.
        if (KEY_BTNOK.equalsIgnoreCase(key)) {
            returnData();
        } else if (KEY_BTNCANCEL.equalsIgnoreCase(key)) {
            getView().close();
        } else if (KEY_ASSTEXPDESC.equalsIgnoreCase(key)) {
            showAsstSetForm();
        } else if (KEY_ASSTFIELDEXPDESC.equalsIgnoreCase(key)) {
            showFormulaForm();
        }
    }

    private void returnData() {
        AbstractVchTplAsst asst = getVchTempAssts();
        // getVchTempAssts has already shown the reason, so this returns without a message.
        if (asst == null) {
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        // The settings are checked against the template's button key, the bill entity and the
        // cached value carried in this form's parameters.
        VchReturnData returnData = EntityFieldUtil.validateDiffEntry(asst, (String) parameter.getCustomParam("ai_button_key"),
            (String) parameter.getCustomParam("billEntityNumber"), EntityFieldUtil.getCacheValueFromFormParameter(getView()));
        // On success the serialized result goes to the parent and the form closes. On failure the
        // form stays open, and a tip appears only if a message was given.
        if (returnData.isStatus()) {
            getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            getView().close();
        } else if (StringUtils.isNotEmpty(returnData.getMessage())) {
            getView().showTipNotification(returnData.getMessage());
        }
    }

    /** 当前核算维度的固定资料设置（ai_asstset）。 */
    private void showAsstSetForm() {
        // Both child forms work on the current row of the dimension entry. The row index is also
        // passed on and built into the cache key.
        int row = getModel().getEntryCurrentRowIndex(ENTRY_ASSTITEM);
        DynamicObject assttype = (DynamicObject) getModel().getValue("assttype", row);
        // Nothing opens until the row has a dimension type.
        if (assttype == null) {
            return;
        }
        FormShowParameter parent = getView().getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(VchAsstSetEdit.FormId_VchAsstSet);
        showParameter.setCustomParam("assttype", assttype.getPkValue().toString());
        showParameter.setCustomParam("index", row);
        // The row's current settings JSON is passed under a key ending in the row index, so row 2
        // uses CacheKey_VchAsstJson followed by 2.
        showParameter.setCustomParam(VchAsstSetEdit.CacheKey_VchAsstJson + row, getModel().getValue("asstexp", row));
        // The parent's context parameters are forwarded as they are, so the child sees the same
        // org, book type and bill entity.
        for (String key : new String[]{"orgid", "booktype", "billEntityNumber", "isevent", "ai_button_key",
            EntityFieldUtil.CACHE_PARAM, "treenodes"}) {
            showParameter.setCustomParam(key, parent.getCustomParam(key));
        }
        CacheBuildTree.setBuild(showParameter, getPageCache());
        // The button key becomes the action id, which closedCallBack uses to tell the two children
        // apart.
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_ASSTEXPDESC));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /** 当前核算维度的取值表达式（ai_formula）。 */
    private void showFormulaForm() {
        int row = getModel().getEntryCurrentRowIndex(ENTRY_ASSTITEM);
        VchTplExpression exp = new VchTplExpression();
        exp.setExpression((String) getModel().getValue("asstfieldexp", row));
        exp.setExprTran((String) getModel().getValue(KEY_ASSTFIELDEXPDESC, row));
        FormShowParameter parent = getView().getFormShowParameter();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ai_formula");
        showParameter.setCustomParam("formula", SerializationUtils.toJsonString(exp));
        for (String key : new String[]{"billEntityNumber", "isevent", "ai_button_key", EntityFieldUtil.CACHE_PARAM}) {
            showParameter.setCustomParam(key, parent.getCustomParam(key));
        }
        // The bill entity is forwarded a second time, under the name ai_formula reads.
        showParameter.setCustomParam("entitynumber", parent.getCustomParam("billEntityNumber"));
        CacheBuildTree.setBuild(showParameter, getPageCache());
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_ASSTFIELDEXPDESC));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Closing a child without returning data leaves the row unchanged.
        if (e.getReturnData() == null) {
            return;
        }
        // The row is read again at close time, not carried over from when the child opened.
        int row = getModel().getEntryCurrentRowIndex(ENTRY_ASSTITEM);
        String returnStr = (String) e.getReturnData();
        VchReturnData retData = StringUtils.isBlank(returnStr) ? null : SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
        String dataStr = retData == null ? null : retData.getDataStr();
        if (KEY_ASSTEXPDESC.equalsIgnoreCase(e.getActionId())) {
            VchTplAgrss agrss = StringUtils.isBlank(dataStr) ? null : SerializationUtils.fromJsonString(dataStr, VchTplAgrss.class);
            // An empty result clears both the stored settings and their description.
            if (agrss == null || agrss.getItems().isEmpty()) {
                getModel().setValue("asstexp", "", row);
                getModel().setValue(KEY_ASSTEXPDESC, "", row);
                return;
            }
            List<String> names = new ArrayList<>();
            for (VchTplAgrs item : agrss.getItems()) {
                names.add(item.getAsstName());
            }
            getModel().setValue("asstexp", dataStr, row);
            // The description joins the item names with "/", so items Customer and Project show as
            // "Customer/Project".
            getModel().setValue(KEY_ASSTEXPDESC, String.join("/", names), row);
        } else if (KEY_ASSTFIELDEXPDESC.equalsIgnoreCase(e.getActionId())) {
            VchTplExpression exp = StringUtils.isBlank(dataStr) ? null : SerializationUtils.fromJsonString(dataStr, VchTplExpression.class);
            if (exp == null || exp.isBlank()) {
                getModel().setValue("asstfieldexp", "", row);
                getModel().setValue(KEY_ASSTFIELDEXPDESC, "", row);
                return;
            }
            String desc = exp.getDescription().toString();
            getModel().setValue("asstfieldexp", exp.getExpression(), row);
            // When the expression has no description, its translation is shown instead.
            getModel().setValue(KEY_ASSTFIELDEXPDESC, StringUtils.isBlank(desc) ? exp.getExprTran() : desc, row);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("flexmapping".equals(e.getProperty().getName())) {
            // The list is rebuilt from every row, so a cleared mapping drops out. The set
            // collapses a structure shared by several rows.
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject row : getModel().getEntryEntity(ENTRY_ASSTITEM)) {
                if (row.getDynamicObject("flexmapping") != null) {
                    ids.add(row.getDynamicObject("flexmapping").getLong("struc.id"));
                }
            }
            getPageCache().put(CACHE_FLEXSTRUC, SerializationUtils.toJsonString(ids));
            searchFlexComboItem();
        }
    }

    /** 记下所选业财映射的弹性域结构，其输入字段可在业财映射分录中取值。 */
    protected void setFlexMappingPageCache(long strucId) {
        // This adds to the cached list instead of rebuilding it; an id already present is absorbed
        // by the set.
        Set<Long> ids = cachedStrucIds();
        ids.add(strucId);
        getPageCache().put(CACHE_FLEXSTRUC, SerializationUtils.toJsonString(ids));
    }

    /** 业财映射分录的映射字段下拉项：已选各结构的输入字段。 */
    protected void searchFlexComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (Long strucId : cachedStrucIds()) {
            // Each input field of every cached structure becomes one item, valued by the field id
            // as a string and captioned with its name.
            for (FlexFieldCfg field : FlexMappingCommonUtil.getInputFlexProp(strucId).values()) {
                ComboItem item = new ComboItem();
                item.setValue(String.valueOf(field.getId()));
                item.setCaption(new LocaleString(field.getName()));
                items.add(item);
            }
        }
        ComboEdit combo = getView().getControl("mappingtype");
        // The combo's whole item list is replaced.
        combo.setComboItems(items);
    }

    private Set<Long> cachedStrucIds() {
        Set<Long> ids = new LinkedHashSet<>();
        String json = getPageCache().get(CACHE_FLEXSTRUC);
        // A missing or blank cache entry yields an empty set.
        if (StringUtils.isNotBlank(json)) {
            for (Long id : SerializationUtils.fromJsonStringToList(json, Long.class)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
