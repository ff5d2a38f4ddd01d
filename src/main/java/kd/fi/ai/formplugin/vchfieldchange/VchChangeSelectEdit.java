/*
 * Lets the user pick voucher template fields from a grid and sends the picks back to the calling
 * form as JSON. On creation the grid is filled from getFieldMap, minus the field keys the caller
 * passes in the selectField parameter. Row clicks and the F7 selected list's remove events update
 * two maps: display name to field key, and field key to row index. Both maps are saved to the page
 * cache after each change and reloaded before each use, and after each event the list items and
 * grid selection are rebuilt from them. The OK button returns the name-to-key map to the parent
 * and closes the form.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;

/**
 * 凭证模板字段替换参数设置（源字段）
 */
public class VchChangeSelectEdit extends AbstractFormPlugin {

    private String entryentity = "entryentity";
    public static final String CLOSE_ACTION = "vchSelectField";

    //字段名
    private static final String FIELD_NAME = "fieldname";
    //字段
    private static final String FIELD = "field";
    /**
     * Page-cache keys that hold the JSON of selectCache and selectIndex; initSelectCache reads
     * these copies back before each use.
     */
    private static final String SELECT_CACHE_KEY = "selectCacheKey";
    private static final String SELECT_INDEX_KEY = "selectIndexKey";

    /**
     * Display name (fieldname column) to field key (field column) for every picked row; it is
     * returned to the parent as is.
     */
    private Map<String, String> selectCache = new LinkedHashMap();
    /**
     * Field key to grid row index, kept as a string, e.g. "account" to "5"; selectRows parses
     * these values back into the rows to highlight.
     */
    private Map<String, String> selectIndex = new HashMap();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        EntryGrid grid = getControl(entryentity);
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        // The row-click and F7 list listeners are attached only when the form has the
        // f7selectedlistap control; btnok is wired either way.
        if (f7SelectedList != null) {
            addF7SelectedListener(grid);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();

        // selectField is a JSON array of field keys passed in by the caller; those keys are
        // dropped from the grid so they cannot be picked again.
        Map<String, String> fieldMap = this.initFieldInfo(SerializationUtils.fromJsonString(param.get("selectField")+"", Set.class));

        TableValueSetter vs = new TableValueSetter();
        vs.addField(FIELD_NAME);
        vs.addField(FIELD);

        // Each map entry becomes one row, with the display name in fieldname and the key in field,
        // in the map's insertion order.
        fieldMap.forEach((k, v) -> vs.addRow(new Object[]{k, v}));

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created in one batch between beginInit and endInit, and the grid is then
        // refreshed explicitly with updateView.
        model.beginInit();
        model.batchCreateNewEntryRow(this.entryentity, vs);
        model.endInit();
        this.getView().updateView(this.entryentity);
    }

    /**
     * Removes every entry whose value (field key) is in selected; e.g. selected
     * {"bizdate","account"} leaves 20 of the 22 entries. An empty set returns the full map.
     */
    private Map<String, String> initFieldInfo(Set<String> selected) {
        Map<String, String> fieldMap = getFieldMap();

        if (!selected.isEmpty()) {
            fieldMap.values().removeAll(selected);
        }
        return fieldMap;
    }

    /**
     * Builds a new insertion-ordered map on every call, holding 22 replaceable fields keyed by
     * localized display name with the field key as value, so callers may change the returned map
     * freely.
     */
    public static Map<String, String> getFieldMap() {
        Map<String, String> fieldMap = new LinkedHashMap<>(22);
        fieldMap.put(ResManager.loadKDString("业务日期", "VchChangeSelectEdit_0", "fi-ai-formplugin"), "bizdate");
        fieldMap.put(ResManager.loadKDString("记账日期", "VchChangeSelectEdit_1", "fi-ai-formplugin"), "bookeddate");
        fieldMap.put(ResManager.loadKDString("附件数", "VchChangeSelectEdit_2", "fi-ai-formplugin"), "attachment");
        fieldMap.put(ResManager.loadKDString("参考消息", "VchChangeSelectEdit_3", "fi-ai-formplugin"), "description");
        fieldMap.put(ResManager.loadKDString("摘要", "VchChangeSelectEdit_4", "fi-ai-formplugin"), "edescription");
        fieldMap.put(ResManager.loadKDString("科目", "VchChangeSelectEdit_5", "fi-ai-formplugin"), "account");
        fieldMap.put(ResManager.loadKDString("核算维度", "VchChangeSelectEdit_6", "fi-ai-formplugin"), "assgrp");
        fieldMap.put(ResManager.loadKDString("到期日", "VchChangeSelectEdit_7", "fi-ai-formplugin"), "expiredate");
        fieldMap.put(ResManager.loadKDString("现金流量", "VchChangeSelectEdit_8", "fi-ai-formplugin"), "maincfitem");
        fieldMap.put(ResManager.loadKDString("主表核算维度", "VchChangeSelectEdit_9", "fi-ai-formplugin"), "maincfassgrp");
        fieldMap.put(ResManager.loadKDString("补充资料", "VchChangeSelectEdit_10", "fi-ai-formplugin"), "suppcfitem");
        fieldMap.put(ResManager.loadKDString("数量", "VchChangeSelectEdit_11", "fi-ai-formplugin"), "quantity");
        fieldMap.put(ResManager.loadKDString("计量单位", "VchChangeSelectEdit_12", "fi-ai-formplugin"), "measureunit");
        fieldMap.put(ResManager.loadKDString("单价", "VchChangeSelectEdit_13", "fi-ai-formplugin"), "price");
        fieldMap.put(ResManager.loadKDString("币种", "VchChangeSelectEdit_14", "fi-ai-formplugin"), "currency");
        fieldMap.put(ResManager.loadKDString("汇率", "VchChangeSelectEdit_15", "fi-ai-formplugin"), "localrate");
        fieldMap.put(ResManager.loadKDString("原币金额", "VchChangeSelectEdit_16", "fi-ai-formplugin"), "oriamount");
        fieldMap.put(ResManager.loadKDString("本位币借方金额", "VchChangeSelectEdit_17", "fi-ai-formplugin"), "debitlocal");
        fieldMap.put(ResManager.loadKDString("本位币贷方金额", "VchChangeSelectEdit_18", "fi-ai-formplugin"), "creditlocal");
        fieldMap.put(ResManager.loadKDString("凭证类型", "VchChangeSelectEdit_19", "fi-ai-formplugin"), "vouchertype");
        fieldMap.put(ResManager.loadKDString("公共维度1", "VchChangeSelectEdit_21", "fi-ai-formplugin"), "comassist1");
        fieldMap.put(ResManager.loadKDString("公共维度2", "VchChangeSelectEdit_22", "fi-ai-formplugin"), "comassist2");
        return fieldMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("btnok".equals(key)) {
            this.returnSelectField();
        }
    }

    /**
     * Reloads the page-cache copy first, so the returned JSON holds picks made in earlier events,
     * e.g. a name mapped to "account".
     */
    private void returnSelectField() {
        initSelectCache();
        this.getView().returnDataToParent(SerializationUtils.toJsonString(selectCache));
        this.getView().close();
    }

    /**
     * Keeps the grid, the selection maps and the F7 list in step. A row click adds that row's
     * field or toggles it off, removing one list item drops its field by key, and remove-all
     * writes the maps back as they stand. Each handler then reloads the list items and the grid
     * selection.
     */
    private void addF7SelectedListener(AbstractGrid grid) {
        F7SelectedList f7SelectedList = this.getControl("f7selectedlistap");
        IDataModel model = this.getModel();
        grid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int[] rows = grid.getEntryState().getSelectedRows();
                // A click is recorded only while the grid has at least one selected row; the list
                // and selection are refreshed in any case.
                if (rows != null && rows.length > 0) {
                    int row = evt.getRow();
                    // The display name is passed as the field argument and the field key as
                    // fieldName, so selectCache maps name to key.
                    addOrDelSelectCache(model.getValue(FIELD_NAME, row) + "", model.getValue(FIELD, row) + "", true, row);
                }
                f7SelectedList.addItems(getItem());
                selectRows();
            }
        });
        f7SelectedList.addF7SelectedListRemoveListener(remove -> {
            // The removed item's param is its value, which getItem sets to the field key, so the
            // entry is deleted by key; the empty name and zero row are not read on this path.
            addOrDelSelectCache("", remove.getParam().toString(), false, 0);
            f7SelectedList.addItems(this.getItem());
            selectRows();
        });
        f7SelectedList.addF7SelectedListRemoveAllListener(allRemove -> {
            // Writes the in-memory maps to the page cache as they stand, then rebuilds the list
            // and selection from them.
            putSelectCache();
            f7SelectedList.addItems(this.getItem());
            selectRows();
        });
    }

    /**
     * Each item's value is the field key and its text the display name, in selectCache's iteration
     * order.
     */
    private List<ValueTextItem> getItem() {
        initSelectCache();
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectCache.size());
        for (Map.Entry<String, String> entry : selectCache.entrySet()) {
            valueTextItems.add(new ValueTextItem(entry.getValue(), entry.getKey()));
        }
        return valueTextItems;
    }

    /**
     * Adds the pair when isAdd is true and the name does not already map to this key. Otherwise,
     * on a remove or on a click on a row already picked, it deletes every entry with this key from
     * both maps. Clicking the account row twice therefore adds it and then removes it. Both maps
     * are saved to the page cache at the end.
     */
    private void addOrDelSelectCache(String field, String fieldName, boolean isAdd, int row) {

        initSelectCache();

        if (isAdd && !Objects.equals(selectCache.get(field), fieldName)) {
            selectIndex.put(fieldName, row + "");
            selectCache.put(field, fieldName);
        } else {
            selectCache.values().remove(fieldName);
            selectIndex.remove(fieldName);
        }
        this.putSelectCache();
    }

    private void initSelectCache() {
        // Each map is replaced only when its key is present, so on the first event the empty maps
        // created with the instance stay in use.
        if (this.getPageCache().get(SELECT_CACHE_KEY) != null) {
            selectCache = SerializationUtils.fromJsonString(this.getPageCache().get(SELECT_CACHE_KEY), Map.class);
        }
        if (this.getPageCache().get(SELECT_INDEX_KEY) != null) {
            selectIndex = SerializationUtils.fromJsonString(this.getPageCache().get(SELECT_INDEX_KEY), Map.class);
        }
    }

    private void putSelectCache() {
        this.getPageCache().put(SELECT_CACHE_KEY, SerializationUtils.toJsonString(selectCache));
        this.getPageCache().put(SELECT_INDEX_KEY, SerializationUtils.toJsonString(selectIndex));
    }

    /**
     * Highlights the rows stored in selectIndex. When that map is empty, nothing is selected or
     * focused and the grid's current selection is left as it is.
     */
    private void selectRows() {
        EntryGrid selgrid = this.getControl(entryentity);
        int[] selRows = new int[selectIndex.size()];
        if (selRows != null && selRows.length > 0) {
            int[] current = selgrid.getSelectRows();
            int index = 0;
            // Index values come back from JSON, so each one goes through String.valueOf before
            // parsing; the order follows the map's iteration order.
            for (Object i : selectIndex.values()) {
                selRows[index++] = Integer.parseInt(String.valueOf(i));
            }
            selgrid.selectRows(selRows, 0);
            // Focus goes back to the row that was first selected before the selection was
            // re-applied, or to the first restored row when none was selected.
            int focus = current != null && current.length > 0 ? current[0] : selRows[0];
            selgrid.focusCell(focus, FIELD_NAME);
        }
    }
}
