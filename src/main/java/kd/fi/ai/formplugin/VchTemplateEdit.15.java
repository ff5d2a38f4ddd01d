package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryFieldContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiCommonFieldUtils;

/**
 * @Description 凭证模板界面插件 这里只是数据的向界面的呈现和界面数据到插件的转换
 */

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Maps the key of an entry's description field to the key of the editable field it stands for.
     * It is static, so all form instances share it. A focused field with no entry here makes batch
     * fill do nothing.
     */
    private static final Map<String, String> entryDescriptionMapper = new HashMap<>();


    private String getFieldBySrcType(String currentEntityName) {
        IDataModel model = this.getModel();
        Object eventObj = model.getValue("isevent");
        // A null isevent counts as not false here, so the combo box is only refreshed when isevent
        // is explicitly false.
        if (Objects.equals(false, eventObj)) {
            final int curIndex = model.getEntryCurrentRowIndex("vchentry");
            Object belongSource = model.getValue("belongsource", curIndex);
            Object current = getCurrentryRowEntityName(curIndex);
            // The row's own entity name takes priority, and belongsource is used only when there
            // is none.
            current = current != null ? current : belongSource;
            // The value is turned into text for this check, so both null and the literal text
            // "null" are rejected before the metadata lookup.
            if (!"null".equals(current) && current != null && StringUtils.isNotEmpty(current + "")) {
                this.fillEntryComboBox(MetadataServiceHelper
                        .getDataEntityType(current.toString()));
            }
        }
        // Returns null when nothing is cached under currentEntityName.
        return this.getPageCache().get(currentEntityName);
    }


    /**
     * 关联单据
     */
    private void setRelationVoucher(String relationshipSourcebill) {
        IDataModel model = getModel();
        if (StringUtils.isNotEmpty(relationshipSourcebill)) {
            this.fillCurrencyItems(readSrcMainET());

            model.setValue("relationsource", relationshipSourcebill);
            getView().setVisible(true, "belongsource");
            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName =
                    ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));

            items.add(sourecBillItem);
            ComboItem item = new ComboItem();
            item.setValue(relationshipSourcebill);
            String sourceName =
                    ((DynamicObject) model.getValue("relationsource")).getString("name");
            item.setCaption(new LocaleString(sourceName));
            items.add(item);
            ComboEdit fieldEditor = this.getView().getControl("belongsource");
            fieldEditor.setComboItems(items);
            this.removeRelationEntry(true, (k) -> {
                boolean equalSource = !Objects.equals(this.getModel().getValue("fsourcebill_id"),
                        k.getString("belongsource"));
                boolean equalBelong = !StringUtils
                        .isNotBlank(k.getString("belongsource"))
                        && Objects.equals(k.getString("belongsource"), relationshipSourcebill);
                return equalSource && equalBelong;
            });
        } else {
            // With no related bill, belongsource is hidden, and every row whose belongsource
            // differs from the source bill id is deleted.
            this.removeRelationEntry(false,
                    k -> !this.getModel().getValue("fsourcebill_id")
                            .equals(k.getString("belongsource")));
        }

        // Event templates never show the related bill field.
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationsource");

        }
    }

    /**
     * 关联多单据
     */
    private void setRelationVouchers(DynamicObjectCollection relationshipSourcebills, Boolean isdelete) {
        IDataModel model = getModel();
        if (relationshipSourcebills != null && relationshipSourcebills.size() > 0) {
            this.fillCurrencyItems(readSrcMainET());
            getView().setVisible(true, "belongsources");

            Set<Object> relationCol = relationshipSourcebills.stream()
                    .map(v -> v.get("fbasedataid_id")).collect(Collectors.toSet());
            Object sourcebill = model.getValue("fsourcebill_id");
            // The template's own source bill cannot be one of its related bills. If it was chosen,
            // it is dropped from the set, the user is told, and relationbills is rewritten without
            // it.
            if (relationCol.remove(sourcebill)) {
                getView().showMessage(ResManager.loadKDString("关联单据不能选择本单，已自动删除。",
                        "VchTemplateEdit_37", "fi-ai-formplugin"));
                model.setValue("relationbills", relationCol.toArray());
            }

            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName =
                    ((DynamicObject) model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));

            items.add(sourecBillItem);

            List<ComboItem> returnComboItem = AiCommonFieldUtils
                    .returnComboItemWithVoucher(relationshipSourcebills, "id");
            items.addAll(returnComboItem);
            ComboEdit fieldEditor = this.getView().getControl("belongsources");
            fieldEditor.setComboItems(items);
            // A row is deleted only when its belongsources is filled in and matches none of the
            // related bill ids, directly or through getRebillEntityName, and is not the template's
            // own source bill. Rows with a blank belongsources are kept.
            this.removeRelationsEntry(true, k -> StringUtils.isNotBlank(k.getString("belongsources")) && !relationCol.contains(k.getString("belongsources")) && !relationCol.contains(AiCommonFieldUtils.getRebillEntityName(k.getString("belongsources"))) && !Objects
                    .equals(sourcebill, k.getString("belongsources")));
        } else {
            // With no related bills and isdelete false, as on load, the entry rows and the
            // visibility of belongsources stay as they are.
            if (isdelete) {
                this.removeRelationsEntry(false,
                        k -> {
                            return !this.getModel().getValue("fsourcebill_id")
                                    .equals(k.getString("belongsources"));
                        });
            }

        }

        // Event templates hide both the related bills and their common-field display.
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationbills");
            getView().setVisible(false, "recommonfield");

        }
    }

    private void removeRelationEntry(boolean isVisible,
            Function<? super DynamicObject, ? extends Boolean> function) {
        getView().setVisible(isVisible, "belongsource");
        DynamicObjectCollection colls = getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for (DynamicObject coll : colls) {
            if (function.apply(coll)) {
                intList.add(index);
            }
            index++;
        }
        // Indices are gathered first and then deleted from the highest down, so removing a row
        // never shifts the index of a row still waiting to be removed; with matches at 1 and 3,
        // row 3 goes before row 1.
        for (int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }

    }

    private void removeRelationsEntry(boolean isVisible,
            Function<? super DynamicObject, ? extends Boolean> function) {
        getView().setVisible(isVisible, "belongsources");
        DynamicObjectCollection colls = getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for (DynamicObject coll : colls) {
            if (function.apply(coll)) {
                intList.add(index);
            }
            index++;
        }
        // Rows are deleted in reverse for the same reason as in removeRelationEntry: an earlier
        // delete would move every later index down by one.
        for (int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }

        // 隐藏所属单据时清空分录的所属单据字段
        if (!isVisible) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("vchentry");
            for (DynamicObject coll : entryEntity) {
                coll.set("belongsources", "");
            }
        }
    }


    /**
     * The dialog opens only once a related bill is chosen. Any JSON saved earlier is passed in so
     * the dialog can start from it.
     */
    private void showCommonField() {
        Object relationsource = this.getModel().getValue("relationsource");
        if (relationsource != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_commonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("commonfielddesc");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("commonfield", value);
            }
            // The id "commonfield" identifies this dialog's result when it closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "commonfield"));
            this.getView().showForm(showParameter);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }

    private void showReCommonField() {
        DynamicObjectCollection relationsource = (DynamicObjectCollection) this.getModel()
                .getValue("relationbills");
        // The dialog needs at least one related bill. Both null and an empty collection give the
        // tip instead.
        if (relationsource != null && !relationsource.isEmpty()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ai_recommonfield");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = this.getModel().getValue("recommoninfo");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("recommonfield", value);
            }
            // The id "recommonfield" identifies this dialog's result when it closes.
            showParameter.setCloseCallBack(new CloseCallBack(this, "recommonfield"));
            this.getView().showForm(showParameter);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }

    // 接收插件
    private void receiveCommonSet(ClosedCallBackEvent closedCallBackEvent) {
        // The dialog returns JSON holding sourcename and targetname, which is shown as
        // "sourcename:targetname". The raw JSON is kept in commonfielddesc, so the dialog is given
        // it again when reopened.
        Object data = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils
                    .fromJsonString(data.toString(), Map.class);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", data);
        }

    }

    private void receiveCommonSetcol(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("str");
            if (str != null) {
                // The "str" entry is itself a JSON map, and its values are joined with " ; ", so
                // {"a":"X","b":"Y"} shows as "X ; Y". When "str" is absent, recommonfield is set
                // to null.
                Map<String, String> strMap = SerializationUtils.fromJsonString(str, Map.class);
                List<String> collect = strMap.entrySet().stream().map(v -> v.getValue())
                        .collect(Collectors.toList());
                str = StringUtils.join(collect.toArray(), " ; ");
            }
            this.getModel().setValue("recommonfield", str);
            this.getModel().setValue("recommoninfo", data);
        }

    }

    // 拼接反显字段
    private void afterCreateCommon(VCHTemplate vchTemplate) {
        if (StringUtils.isNotBlank(vchTemplate.getSourceField())) {
            String sourceField = vchTemplate.getSourceField();
            String targetField = vchTemplate.getTargetField();
            DynamicObject source = (DynamicObject) this.getModel().getValue("fsourcebill");
            DynamicObject target = (DynamicObject) this.getModel().getValue("relationsource");
            MainEntityType sourceType = MetadataServiceHelper
                    .getDataEntityType(source.getString("number"));
            MainEntityType targetType = MetadataServiceHelper
                    .getDataEntityType(target.getString("number"));
            Map<String, String> map = new HashMap<>(4);
            map.put("sourcename", sourceType.getProperty(sourceField).getDisplayName().getLocaleValue());
            map.put("targetname", targetType.getProperty(targetField).getDisplayName().getLocaleValue());
            map.put("sourcefield", sourceField);
            map.put("targetfield", targetField);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel()
                    .setValue("commonfielddesc", SerializationUtils.toJsonString(map));

        }
    }

    private void afterCreateCommonCol(VCHTemplate vchTemplate) {
        // getRelationshipSourcebillcol must not return null here.
        List<String> relationshipSourcebillcol = vchTemplate.getRelationshipSourcebillcol();
        if (relationshipSourcebillcol.isEmpty()) {
            getView().setVisible(false, new String[]{"belongsources"});
        }
        if (vchTemplate.getSourceAndTargetFieldcol() != null &&
                !vchTemplate.getSourceAndTargetFieldcol().isEmpty()) {
            Map<String, String> sourceAndTargetFieldcol = vchTemplate.getSourceAndTargetFieldcol();
            this.getModel().setValue("recommonfield", sourceAndTargetFieldcol.get("str"));
            this.getModel().setValue("recommoninfo", SerializationUtils.toJsonString(sourceAndTargetFieldcol));
        }
        // Passing false means loading a template never deletes entry rows when it has no related
        // bills.
        setRelationVouchers((DynamicObjectCollection) getModel().getValue("relationbills"), false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the "batchfillentry" operation triggers fill-down.
        if ("batchfillentry".equals(args.getOperateKey())) {
            banchFillEntryVou(args);
        }
    }

    /**
     * Copies the focused field's value from the current row to every row below it. Nothing is done
     * when there is no current row, the grid is in tiled view, the focused field has no mapping,
     * or no property allows fill-down.
     */
    private void banchFillEntryVou(AfterDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        int currentRow = model.getEntryCurrentRowIndex("vchentry");
        if (currentRow < 0) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) getView().getControl("vchentry");
        EntryViewType entryViewType = entryGrid.getEntryState().getEntryViewType();
        if (EntryViewType.TiledView.equals(entryViewType)) {
            return;
        }
        String descFieldKey = entryGrid.getEntryState().getFocusField();
        // 把分录描述字段key转换为当前字段key
        String currFieldKey = entryDescriptionMapper.get(descFieldKey);
        if (StringUtils.isEmpty(currFieldKey)) {
            return;
        }
        Control control = this.getView().getControl(currFieldKey);
        // A container is not a FieldEdit, so the cast below would fail for it.
        if (null == control || control instanceof EntryFieldContainer) {
            return;
        }
        FieldEdit fieldEdit = (FieldEdit) control;
        List<IDataEntityProperty> selProps = this.getSelPropertys(fieldEdit);
        if (null == selProps || selProps.isEmpty()) {
            return;
        }
        // The values are read once from the current row before any row is written, so every row
        // below gets the same copy of the current row.
        Object[] values = new Object[selProps.size()];
        for (int i = 0; i < selProps.size(); i++) {
            values[i] = model.getValue(selProps.get(i).getName(), currentRow);
        }
        this.fillFieldValue(fieldEdit, selProps, values, currentRow);
    }


    // 需要往后填充的属性集合
    private List<IDataEntityProperty> getSelPropertys(FieldEdit fieldEdit) {
        List<IDataEntityProperty> list = new ArrayList<>();
        if (fieldEdit instanceof DateRangeEdit || fieldEdit instanceof TimeRangeEdit) {
            String startDate = (fieldEdit instanceof DateRangeEdit) ? (((DateRangeEdit) fieldEdit)
                    .getStartDateFieldKey()) : (((TimeRangeEdit) fieldEdit).getStartDateFieldKey());
            String endDate = (fieldEdit instanceof DateRangeEdit) ? (((DateRangeEdit) fieldEdit)
                    .getEndDateFieldKey()) : (((TimeRangeEdit) fieldEdit).getEndDateFieldKey());
            IDataModel model = (IDataModel) this.getView().getService(IDataModel.class);
            list.add(model.getProperty(startDate));
            list.add(model.getProperty(endDate));
        } else {
            list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
        }
        // 过滤掉不支持往下填充的属性
        List<IDataEntityProperty> selProps = new ArrayList<>();
        for (IDataEntityProperty property : list) {
            if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
                selProps.add(property);
            }
        }
        return selProps;
    }

    // 填充字段的值

    private void fillFieldValue(FieldEdit fieldEdit, List<IDataEntityProperty> selProps,
            Object[] values, int currentRow) {
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("vchentry");
        // Filling starts below the current row, so rows above it and the current row stay
        // unchanged. With 5 rows and current row 1, rows 2, 3 and 4 are set; on the last row
        // nothing changes.
        for (int row = currentRow + 1; row < rowCount; row++) {
            for (int j = 0; j < selProps.size(); j++) {
                IDataEntityProperty property = selProps.get(j);
                Object value = values[j];
                model.setValue(property.getName(), value, row);
            }
        }
    }

    /**
     * The event parameter is passed only when isEvent is not blank, and the cached "event" value
     * is removed at that point. The build and srcMainEntityType parameters are always set.
     */
    private void setShowParameter(FormShowParameter showParameter, String isEvent, String id,
            String func) {
        if (StringUtils.isNotBlank(isEvent)) {
            showParameter.setCustomParam("event", isEvent);
            getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);
        showParameter.setCustomParam("srcMainEntityType", func);
    }


    //按选中的维度类型生成新的辅助核算设置
    private HashMap<String, String> fillFieldAsst(Set<String> result, VchTplAsst vchTplAsst, String newFasstdesc, String newFassts, List<AbstractVchTplItemMap> newVchLists, List<VchTplAsstDimFactorSource> newVchSourceLists, VchTplAsst newVchTplAsst) {
        HashMap<String, String> map = new HashMap<>(2);
        if (result.size() > 0) {
            for (String s : result) {
                if (vchTplAsst != null && vchTplAsst.getItemClassMaps() != null) {
                    List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                    List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();
                    AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                    VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                    if (vchLists != null && vchLists.size() > 0) {
                        for (int i = 0; i < vchLists.size(); i++) {
                            if (s.equals(vchLists.get(i).getItemClass())) {
                                newFasstdesc = newFasstdesc + vchLists.get(i).getItemName() + "/";
                                vchMap.setAsstDimMapID(vchLists.get(i).getAsstDimMapID());
                                vchMap.setConstName(vchLists.get(i).getConstName());
                                vchMap.setConstType(vchLists.get(i).getConstType());
                                vchMap.setConstValue(vchLists.get(i).getConstValue());
                                vchMap.setExp(vchLists.get(i).getExp());
                                vchMap.setExpDesc(vchLists.get(i).getExpDesc());
                                vchMap.setItemClass(vchLists.get(i).getItemClass());
                                // Copied items are always marked as not custom, whatever the
                                // source item held.
                                vchMap.setIscustom(false);
                                vchMap.setItemName(vchLists.get(i).getItemName());
                                vchMap.setItemNumber(vchLists.get(i).getItemNumber());
                                vchMap.setItemType(vchLists.get(i).getItemType());
                                vchMap.setSourceFieldKey(vchLists.get(i).getSourceFieldKey());
                                vchMap.setVchTplAgrss(vchLists.get(i).getVchTplAgrss());
                                vchMap.setVchTplAgrssName(vchLists.get(i).getVchTplAgrssName());
                                newVchLists.add(vchMap);
                                //继续查找是否绑定了业务数据源
                                if (vchLists.get(i).getAsstDimMapID() > 0 && vchListsSource != null && vchListsSource.size() > 0) {
                                    QFilter filter = new QFilter("id", "=", Long.valueOf(vchLists.get(i).getAsstDimMapID()));
                                    ArrayList<QFilter> array = new ArrayList<>();
                                    array.add(filter);
                                    DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));
                                    if (dObejct != null && dObejct.size() > 0) {
                                        for (int m = 0; m < dObejct.size(); m++) {
                                            DynamicObject dob = (DynamicObject) dObejct.get(m);
                                            for (int j = 0; j < vchListsSource.size(); j++) {
                                                if (dob.get("factorname").equals(vchListsSource.get(j).getFactorName())) {
                                                    vchMapSource.setDataType(vchListsSource.get(j).getDataType());
                                                    vchMapSource.setEntityExp(vchListsSource.get(j).getEntityExp());
                                                    vchMapSource.setEntityExpDesc(vchListsSource.get(j).getEntityExpDesc());
                                                    vchMapSource.setFactorKey(vchListsSource.get(j).getFactorKey());
                                                    vchMapSource.setFactorName(vchListsSource.get(j).getFactorName());
                                                    vchMapSource.setSourceFieldKey(vchListsSource.get(j).getSourceFieldKey());
                                                    newVchSourceLists.add(vchMapSource);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
        newVchTplAsst.setItemClassMaps(newVchLists);
        newVchTplAsst.setAsstFactors(newVchSourceLists);
        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
        map.put("fassts", newFassts);
        map.put("fasstdesc", newFasstdesc);
        return map;
    }

    /**
     * 更新模板使用组织
     *
     * @param id        主单id
     * @param oldOrg    旧主单所属组织，即分录所属组织
     * @param fuseorgid 新主单所属组织
     */
    private static void updatevchTempObjU(Long id, String oldOrg, Long fuseorgid) {
        Long oldOrgId = 0L;
        if (StringUtils.isNotBlank(oldOrg)) {
            oldOrgId = Long.parseLong(oldOrg);
        }
        String sql =
                "update t_ai_vchtemplate_U set fuseorgid = ? where fdataid = ? and fuseorgid = ?";
        DB.execute(DBRoute.of("ai"), sql, new Object[]{fuseorgid, id, oldOrgId});
    }

    /**
     * The serialized function types are cached under the single page-cache key "functiontypes", so
     * the type argument is used only on the first call for a page; later calls get the cached XML
     * whatever type they pass.
     */
    private static void customiseXML(IPageCache pageCache, FormShowParameter showParameter, String type) {
        String funcsXML;
        funcsXML = pageCache.get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(type);
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            pageCache.put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
    }

}
