/*
 * Backs a dialog that edits, for each entity of a source bill, whether condition fields are
 * enabled and which condition fields apply. The master grid holds one row per zone. The sub grid
 * shows only the fields of the row recorded under LAST_ENTRY_INDEX. The fields of all rows live as
 * JSON in the page cache under DATA_CACHE_KEY, tagged with row index strings. Before switching
 * rows, saving or adding a row, updateCachedData writes the visible sub grid back into that JSON,
 * and refreshSubEntry then loads the next row's fields. Deleting data already used by rules in
 * fah_evt_disp_rule goes through a Yes/No confirmation, and saving returns the JSON to the parent
 * form.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.QFBuilder;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.event.DispatchFieldInfo;
import kd.fi.v2.fah.event.DispatchZoneFieldSettingInfo;
import kd.fi.v2.fah.event.DispatchZoneInfo;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.utils.FahSerializeHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * <h3> 条件字段维护编辑 </h3>
 */
public class FahEventDispatchFieldSettingEdit extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Pool of ten storage column names; getDBfieldList hands out the unused ones to condition
     * fields that have no column yet.
     */
    private static final String[] dbfields = {"ftxtattr1", "ftxtattr2", "ftxtattr3", "ftxtattr4",
            "ftxtattr5", "ftxtattr6", "ftxtattr7", "ftxtattr8"
            , "ftxtattr9", "ftxtattr10"};
    private static final String SUBENTRYENTITY = "subentryentity";

    /**
     * Key of the master grid, whose rows carry zone and enable.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Page cache key for the JSON of every zone's settings; the cache stores strings, so each read
     * deserializes a fresh object that must be written back after changes.
     */
    private static final String DATA_CACHE_KEY = "data_cache_key";
    /**
     * Page cache key holding the master row index, as a string, whose fields the sub grid
     * currently shows; it is absent after a master row is deleted.
     */
    private static final String LAST_ENTRY_INDEX = "last_entry_index";
    private static final String SOURCE_FIELD_CALL_BACK_ID = "source_field_call_back_id";
    /**
     * Upper bound on sub grid rows, checked before the newsubentry operation runs.
     */
    private static final int SUBENTRY_MAX_SIZE = 5;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        this.addClickListeners("btn_save", "btn_cancel", "fieldsourceshow");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(getSourceBill());
        //设置区域下拉列表值
        List<ComboItem> items = new ArrayList<>();
        // Offers every entity of the source bill except link entries and entities marked
        // DB-ignored; the combo value is the entity name, which later becomes the valuezone filter
        // and the picker's entryNumber.
        for (EntityType entityType : mainEntityType.getAllEntities().values()) {
            if (!(entityType instanceof LinkEntryType) && !entityType.isDbIgnore()) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(entityType.getDisplayName().toString()));
                comboItem.setValue(entityType.getName());
                items.add(comboItem);
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("zone");
        comboEdit.setComboItems(items);

        // Row 0 counts as selected from the start, so the first row switch or save flushes the sub
        // grid into row 0's cache slot.
        this.getPageCache().put(LAST_ENTRY_INDEX, "0");

        String fieldSetting = (String) this.getView().getFormShowParameter().getCustomParam("fieldSetting");
        if (StringUtils.isNotEmpty(fieldSetting)) {
            DispatchZoneFieldSettingInfo settingInfo = FahSerializeHelper.fromJsonString(fieldSetting, DispatchZoneFieldSettingInfo.class);
            // The incoming settings are cached as they are, the master rows are rebuilt from them
            // in order, and only the first zone's fields are shown.
            if (!settingInfo.isEmpty()) {
                this.cacheFieldSettingData(settingInfo);
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, settingInfo.size());
                int index = 0;
                for (DispatchZoneInfo data : settingInfo) {
                    this.getModel().setValue("zone", data.getZone(), index);
                    this.getModel().setValue("enable", data.getEnable(), index);
                    index++;
                }
                this.refreshSubEntry(settingInfo.get(0));
            }
        } else {
            // With no settings passed in there is no enabled zone yet, so sub grid add and delete
            // stay off.
            this.getView().setEnable(false, "btn_subadd", "btn_subdelete");
        }

    }

    /**
     * Clears the sub grid and repopulates it from the given zone; a null zone, such as a row with
     * no cached entry, leaves the grid empty and the sub buttons disabled.
     */
    private void refreshSubEntry(DispatchZoneInfo info) {
        this.getModel().deleteEntryData(SUBENTRYENTITY);
        if (info != null) {
            // Sub rows may only be edited while the zone has condition fields enabled.
            if (info.getEnable()) {
                this.getView().setEnable(true, "btn_subadd", "btn_subdelete");
            } else {
                this.getView().setEnable(false, "btn_subadd", "btn_subdelete");
            }
            if(info.getFieldSettings() != null && !info.getFieldSettings().isEmpty()) {
                this.getModel().batchCreateNewEntryRow(SUBENTRYENTITY, info.getFieldSettings().size());
                int subindex = 0;
                for (DispatchFieldInfo subSetting : info.getFieldSettings()) {
                    this.getModel().setValue("fieldname", subSetting.getFieldname(), subindex);
                    this.getModel().setValue("fieldsource", subSetting.getFieldsource(), subindex);
                    // The display text is derived from the stored source path and the source
                    // bill's entity, not read from the cache.
                    this.getModel().setValue("fieldsourceshow", subSetting.getFieldSourceShow(getSourceBill()), subindex);
                    this.getModel().setValue("dbfield", subSetting.getDbfield(), subindex);
                    subindex++;
                }
            }
        } else {
            this.getView().setEnable(false, "btn_subadd", "btn_subdelete");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        final Integer lastIndex = getLastSelectedEntryIndex();
        Integer index = evt.getRow();
        // Row -1 means no row, and clicking the current row would reload the grid over unsaved sub
        // grid edits, so both are ignored.
        if (index == -1 || index.equals(lastIndex)) {
            return;
        }

        this.updateCachedData(lastIndex);
        DispatchZoneFieldSettingInfo cacheData = this.getCacheData();
        DispatchZoneInfo newZoneInfo = cacheData.get(ObjectConverterFactory.getString(index));
        this.refreshSubEntry(newZoneInfo);
        this.getPageCache().put(LAST_ENTRY_INDEX, ObjectConverterFactory.getString(index));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_save":
                // The sub grid of the selected row is flushed first so the validated and returned
                // JSON includes the edits still on screen.
                this.updateCachedData(getLastSelectedEntryIndex());
                if (this.validateSavable()) {
                    this.getView().returnDataToParent(this.getPageCache().get(DATA_CACHE_KEY));
                    this.getView().close();
                }
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            case "fieldsourceshow":
                this.showFieldSourceForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "enable":
                if((boolean) newValue) {
                    this.getView().setEnable(true, "btn_subadd", "btn_subdelete");
                } else {
                    this.getView().setEnable(false, "btn_subadd", "btn_subdelete");
                    // Turning enable off only asks for confirmation when rules already exist for
                    // this zone; otherwise the flag stays off and, on the next flush,
                    // updateCachedData stores no fields for the zone.
                    if(this.validateExistData(null)) {
                        this.getView().showConfirm(ResManager.loadKDString("该区域已配置数据，如果关闭【启用条件字段】，则会删除已配置条件字段、以及对应条件字段配置的数据，请确认是否需要关闭。",
                                        "FahEventDispatchFieldEdit_2",
                                        "fi-ai-formplugin"),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("enable", this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the cached data, not the grid, and gathers the zero-based row index strings of three
     * problems: an empty zone, an enabled zone without fields, and an enabled zone with a field
     * missing its source or name.
     */
    private boolean validateSavable() {
        final DispatchZoneFieldSettingInfo cacheData = this.getCacheData();
        List<String> emptyZoneIndexes = new LinkedList<>();
        List<String> emptyFieldIndexes = new LinkedList<>();
        List<String> emptySettingIndexes = new LinkedList<>();
        for (DispatchZoneInfo data : cacheData) {
            if (StringUtils.isEmpty(data.getZone())) {
                emptyZoneIndexes.add(data.getIndex());
            }
            if(data.getEnable()) {
                if(data.getFieldSettings() == null || data.getFieldSettings().isEmpty()) {
                    emptySettingIndexes.add(data.getIndex());
                    // A zone without fields cannot also have incomplete fields, so it skips the
                    // field loop.
                    continue;
                }
                for (DispatchFieldInfo fieldSetting : data.getFieldSettings()) {
                    if(StringUtils.isEmpty(fieldSetting.getFieldsource()) || StringUtils.isEmpty(fieldSetting.getFieldname())) {
                        emptyFieldIndexes.add(data.getIndex());
                        // One incomplete field is enough to report the row, so each row is listed
                        // at most once.
                        break;
                    }
                }
            }
        }
        StringBuilder message = new StringBuilder();
        if (!emptyZoneIndexes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Indexes become one-based row numbers in the message; for example, cached indexes "0"
            // and "2" give "1 3 ".
            emptyZoneIndexes.stream().forEach(o -> sb.append(ObjectConverterFactory.getInteger(o) + 1).append(" "));
            message.append(String.format(ResManager.loadKDString("第%s行未选择分流区域。", "FahEventDispatchFieldSettingEdit_2",
                    "fi-ai-formplugin"), sb.toString())).append("\r\n");
        }
        if (!emptyFieldIndexes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            emptyFieldIndexes.stream().forEach(o -> sb.append(ObjectConverterFactory.getInteger(o) + 1).append(" "));
            message.append(String.format(ResManager.loadKDString("第%s行分流区域存在分流条件未设置完全。", "FahEventDispatchFieldSettingEdit_3",
                    "fi-ai-formplugin"), sb.toString())).append("\r\n");
        }
        if (!emptySettingIndexes.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            emptySettingIndexes.stream().forEach(o -> sb.append(ObjectConverterFactory.getInteger(o) + 1).append(" "));
            message.append(String.format(ResManager.loadKDString("第%s行分流区域启用条件字段但条件字段为空。", "FahEventDispatchFieldSettingEdit_4",
                    "fi-ai-formplugin"), sb.toString())).append("\r\n");
        }
        // Any non-empty message blocks saving and shows all collected problems together.
        if (StringUtils.isNotEmpty(message.toString())) {
            this.getView().showErrorNotification(message.toString());
            return false;
        }

        return true;
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "deleteentry":
                // When rules exist for the zone, the standard delete is cancelled and the deletion
                // is redone on Yes; without rules the delete proceeds and afterDoOperation updates
                // the cache.
                if (this.validateExistData(null)) {
                    this.getView().showConfirm(ResManager.loadKDString("该取值区域已配置数据，如果删除将会清除数据，请确认是否需要删除？",
                                    "FahEventDispatchZoneEdit_2",
                                    "fi-ai-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteentry", this));
                    args.setCancel(true);
                }
                break;
            case "deletesubentry":
                EntryGrid entryGrid = this.getView().getControl(SUBENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                // Only the first selected sub row is checked; when its dbfield is empty,
                // validateExistData checks only the zone and dispatch, so any rule for the zone
                // triggers the prompt.
                if (selectRows.length > 0 && this.validateExistData(selectRows[0])) {
                    this.getView().showConfirm(ResManager.loadKDString("该条件字段已配置数据，如果删除字段，则会删除对应条件字段配置的数据，请确认是否需要删除。",
                                    "FahEventDispatchFieldEdit_3",
                                    "fi-ai-formplugin"),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("deletesubentry", this));
                    args.setCancel(true);
                }
                break;
            case "newsubentry":
                DynamicObjectCollection subentry = this.getModel().getEntryEntity(SUBENTRYENTITY);
                // For example, with five sub rows present the sixth add is cancelled with a tip.
                if(subentry.size() >= SUBENTRY_MAX_SIZE) {
                    this.getView().showTipNotification(ResManager.loadKDString("条件字段限制数量为5个。", "FahEventDispatchFieldEdit_1", "fi-ai-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "deleteentry":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    // The row removed is the one recorded in LAST_ENTRY_INDEX, and
                    // rebuildCachedData reads that key too, so the key is removed only after the
                    // rebuild.
                    this.getModel().deleteEntryRow(ENTRYENTITY, getLastSelectedEntryIndex());
                    this.rebuildCachedData();
                    this.getModel().deleteEntryData(SUBENTRYENTITY);
                    this.getPageCache().remove(LAST_ENTRY_INDEX);
                    this.getView().setEnable(false, "btn_subadd", "btn_subdelete");
                }
                break;
            case "deletesubentry":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    // The sub grid's current row is deleted, which is taken to be the row checked
                    // in beforeDoOperation.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(SUBENTRYENTITY);
                    this.getModel().deleteEntryRow(SUBENTRYENTITY, rowIndex);
                }
                break;
            case "enable":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    this.getView().setEnable(false, "btn_subadd", "btn_subdelete");
                    // Clearing the sub grid means the next flush stores the zone with no fields.
                    this.getModel().deleteEntryData(SUBENTRYENTITY);
                } else {
                    // On No the flag is turned back on; this set raises propertyChanged again with
                    // true.
                    this.getModel().setValue("enable", true);
                    this.getView().setEnable(true, "btn_subadd", "btn_subdelete");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "deleteentry":
                // Reached only when deleteentry was not cancelled; it relies on LAST_ENTRY_INDEX
                // naming the deleted row, then leaves no row selected.
                this.rebuildCachedData();
                this.getModel().deleteEntryData(SUBENTRYENTITY);
                this.getPageCache().remove(LAST_ENTRY_INDEX);
                this.getView().setEnable(false, "btn_subadd", "btn_subdelete");
                break;
            case "newentry":
                EntryGrid entryGrid2 = this.getView().getControl(ENTRYENTITY);
                // The new row is selected after creation, so its index is read from the grid
                // selection.
                int index2 = entryGrid2.getSelectRows()[0];
                // The previously selected row is flushed before the sub grid is reloaded for the
                // new row, which has no cached fields yet.
                this.updateCachedData(this.getLastSelectedEntryIndex());
                final DispatchZoneFieldSettingInfo cacheData2 = this.getCacheData();
                DispatchZoneInfo newZoneInfo = cacheData2.get(ObjectConverterFactory.getString(index2));
                this.refreshSubEntry(newZoneInfo);
                this.getPageCache().put(LAST_ENTRY_INDEX, ObjectConverterFactory.getString(index2));
                break;
            default:
                break;
        }
    }

    /**
     * Drops the cached entry of the deleted row and shifts later entries down one index so they
     * match the grid again; for example, entries 0..3 with row 1 deleted become 0, and 2 and 3
     * renumbered to 1 and 2.
     */
    private void rebuildCachedData() {
        final Integer index = this.getLastSelectedEntryIndex();
        final DispatchZoneFieldSettingInfo cacheData = this.getCacheData();
        ((BaseMutableArrayMapStorage) cacheData.getCollections()).removeEx(ObjectConverterFactory.getString(index));
        final DispatchZoneFieldSettingInfo newData = new DispatchZoneFieldSettingInfo();
        for (DispatchZoneInfo info : cacheData) {
            Integer entryKey = ObjectConverterFactory.getInteger(info.getIndex());
            // An entry whose key equals the deleted index falls through both branches and is left
            // out of the new data.
            if (entryKey < index) {
                newData.add(info);
            } else if (entryKey > index) {
                info.setIndex(ObjectConverterFactory.getString(entryKey - 1));
                newData.add(info);
            }
        }
        this.cacheFieldSettingData(newData);
    }


    /**
     * Asks whether fah_evt_disp_rule holds rules for the selected zone and this dispatch id; with
     * a sub row index, it also requires that row's storage column to hold a value, so only data in
     * that column counts.
     */
    private boolean validateExistData(Integer subEntryIndex) {
        QFBuilder qb = new QFBuilder();
        String zone = (String) this.getModel().getValue("zone", getLastSelectedEntryIndex());
        // A row with no zone chosen cannot have stored rules, so no query is run.
        if (StringUtils.isEmpty(zone)) {
            return false;
        }
        //要素取值值域
        qb.add("valuezone", "=", zone);
        if (subEntryIndex != null) {
            String dbfield = (String) this.getModel().getValue("dbfield", subEntryIndex);
            if (StringUtils.isNotEmpty(dbfield)) {
                // With a column name, the query counts only rows where that column is neither a
                // blank space nor null.
                qb.add(dbfield, "!=", ' ');
                qb.add(dbfield, "is not null", null);
            }
        }
        //事件触发维度
        qb.add("dispatchid", "=", this.getDispatchId());
        return QueryServiceHelper.exists("fah_evt_disp_rule", qb.toArray());
    }

    /**
     * 打开查询字段界面
     */
    private void showFieldSourceForm() {
        // The picker lists fields of the zone's entity, so a zone must be chosen first.
        if(StringUtils.isEmpty(this.getCurrentZone())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择分流区域。", "FahEventDispatchFieldSettingEdit_1",
                    "fi-ai-formplugin"));
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("sourcePage", "fah_disp_field_setting");
        param.put("entityType", this.getSourceBill());
        param.put("sourcePageField", "fieldsource");
        // The zone's entity name narrows the tree to that entity, and maxLevel limits how deep it
        // expands.
        param.put("entryNumber", this.getCurrentZone());
        param.put("maxLevel", 2);
        param.put("needOrg", "true");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fah_billfieldtree");
        showParameter.setCustomParam("param", JSON.toJSONString(param));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, SOURCE_FIELD_CALL_BACK_ID));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case SOURCE_FIELD_CALL_BACK_ID:
                String[] fieldKey = (String[]) closedCallBackEvent.getReturnData();
                // Any other shape, including null when the picker is closed without a choice, is
                // ignored.
                if (fieldKey != null && fieldKey.length == 2) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(SUBENTRYENTITY);
                    this.getModel().setValue("fieldsource", fieldKey[0], rowIndex);
                    this.getModel().setValue("fieldsourceshow", fieldKey[1], rowIndex);
                    // The display text fills fieldname only if fieldname is still empty, so a name
                    // the user typed is kept; this check reads the value without a row index.
                    if(StringUtils.isEmpty((String) this.getModel().getValue("fieldname"))) {
                        this.getModel().setValue("fieldname", fieldKey[1], rowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Saves the master row at lastIndex and the visible sub grid rows as one zone entry in the
     * cached JSON; null means no row is selected, and then nothing is saved.
     */
    private void updateCachedData(final Integer lastIndex) {
        if(lastIndex == null) {
            return;
        }
        final DispatchZoneFieldSettingInfo cacheData = this.getCacheData();
        DispatchZoneInfo zoneInfo = new DispatchZoneInfo();
        zoneInfo.setIndex(ObjectConverterFactory.getString(lastIndex));
        zoneInfo.setZone((String) this.getModel().getValue("zone", lastIndex));
        zoneInfo.setEnable((Boolean) this.getModel().getValue("enable", lastIndex));
        // A disabled zone is stored without field settings, so any fields still shown in the grid
        // are dropped from the cache.
        if(zoneInfo.getEnable()) {
            List<DispatchFieldInfo> list = new LinkedList<>();
            DynamicObjectCollection subentrys = this.getModel().getEntryEntity(SUBENTRYENTITY);
            if(subentrys != null) {
                // Columns already used by rows in this grid are excluded first, so a newly
                // assigned column never collides with one in use.
                List<String> dbfieldList = getDBfieldList(subentrys);
                for (DynamicObject subentry : subentrys) {
                    DispatchFieldInfo fieldInfo = new DispatchFieldInfo();
                    fieldInfo.setFieldname(subentry.getString("fieldname"));
                    fieldInfo.setFieldsource(subentry.getString("fieldsource"));
                    String dbfield = subentry.getString("dbfield");
                    if(StringUtils.isEmpty(dbfield)) {
                        // A row without a column takes the first free name and uses it up; for
                        // example, with rows using ftxtattr1 and ftxtattr3, an empty row gets
                        // ftxtattr2 and the next gets ftxtattr4.
                        dbfield = dbfieldList.get(0);
                        dbfieldList.remove(0);
                    }
                    fieldInfo.setDbfield(dbfield);
                    list.add(fieldInfo);
                }
                zoneInfo.setFieldSettings(list);
            }
        }
        cacheData.add(zoneInfo);
        // The changed object is written back to the page cache, because getCacheData hands out a
        // copy each time.
        this.cacheFieldSettingData(cacheData);
    }

    /**
     * Returns the pool names not used by any of the given rows, keeping the pool's order so
     * assignment picks the lowest free column.
     */
    private List<String> getDBfieldList(DynamicObjectCollection fields) {
        List<String> list = new ArrayList<>(10);
        for (String dbfield : dbfields) {
            list.add(dbfield);
        }
        List<String> collect = fields.stream()
                .filter(o -> StringUtils.isNotEmpty(o.getString("dbfield")))
                .map(o -> o.getString("dbfield")).collect(Collectors.toList());
        list.removeAll(collect);
        return list;
    }

    private void cacheFieldSettingData(DispatchZoneFieldSettingInfo cacheData) {
        this.getPageCache().put(DATA_CACHE_KEY, FahSerializeHelper.toJsonString(cacheData));
    }

    /**
     * Returns an empty settings object when nothing is cached yet, so callers can iterate without
     * a null check.
     */
    private DispatchZoneFieldSettingInfo getCacheData() {
        String s = this.getPageCache().get(DATA_CACHE_KEY);
        if (StringUtils.isNotEmpty(s)) {
            return FahSerializeHelper.fromJsonString(s, DispatchZoneFieldSettingInfo.class);
        }
        return  new DispatchZoneFieldSettingInfo();
    }

    /**
     * Returns null when no master row is recorded, for example after a master row has been
     * deleted.
     */
    private Integer getLastSelectedEntryIndex() {
        String cache = this.getPageCache().get(LAST_ENTRY_INDEX);
        if(StringUtils.isNotEmpty(cache)) {
            return ObjectConverterFactory.getInteger(cache);
        }
        return null;
    }

    /**
     * Entity number of the bill whose fields are configured, passed in by the opening form.
     */
    private String getSourceBill() {
        return (String) this.getView().getFormShowParameter().getCustomParam("sourceBill");
    }

    /**
     * The pk custom parameter identifies the dispatch whose rules validateExistData queries.
     */
    private Long getDispatchId() {
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("pk"));
    }

    /**
     * Zone of the master row that the sub grid belongs to, not necessarily the row focused in the
     * grid.
     */
    private String getCurrentZone() {
        return (String) this.getModel().getValue("zone", getLastSelectedEntryIndex());
    }

}
