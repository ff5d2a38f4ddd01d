package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.VchTplCashflowConst;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.VchTplMainItemMap;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * Adds the configured extension fields to the voucher template form at three stages: entity
 * properties in getEntityType, client metadata in loadCustomControlMetas, and runtime controls in
 * beforeBindData. Each extension field becomes a pair of text fields keyed key and key + "desc",
 * for example "ext1" and "ext1desc". All three stages must produce the same keys, or values have
 * no property or control to bind to.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    private Log logger = LogFactory.getLog(VchTemplateEdit.class);

    // 扩展凭证头字段key、扩展单据体字段key
    private Set<String> extTplHeadFieldKey;
    private Set<String> extTplEntryFieldKey;

    /**
     * 增加或删除核算维度的核算项目类型
     *
     * @param vchTempCash the vch template cashflow
     * @param assts the main assistant dimension
     */
    private void updateMainAsstFromCash(final VchTplCashflow vchTempCash, final VchTplMainAsst assts) {
        String sourceType = vchTempCash.getSourcetype();
        Set<String> allAsstTypeID = new HashSet<String>();
        // Type ids are collected by source type. For "fix" with fixed data, they come from every
        // listed cash flow item. For "fix" without fixed data, they come from the single item in
        // constid. For "mapping" or "exp", every bd_asstacttype id is used. Any other source type
        // leaves the set empty.
        if ("fix".equalsIgnoreCase(sourceType)) {
            if (!vchTempCash.getVchFixData().isEmpty()) {
                allAsstTypeID = updateMainAsstTypeId(vchTempCash);
            } else {
                Long cashID = vchTempCash.getConstid();

                DynamicObject cash;
                try {
                    cash = BusinessDataServiceHelper.loadSingle(cashID, "gl_cashflowitem", "id,assistentry.id,assistentry.asstypeid");
                } catch (Exception e) {
                    throw new KDBizException(
                        ResManager.loadKDString("查询科目出错，请检查科目配置。", "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
                }
                DynamicObjectCollection assistentry = cash.getDynamicObjectCollection("assistentry");
                for (DynamicObject assitem : assistentry) {
                    DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
                    if (asstactitem != null) {
                        // Ids are stored as decimal strings, for example 1001 becomes "1001", so
                        // they match the string item classes compared and set below.
                        allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
                    }
                }
            }
        } else if ("mapping".equalsIgnoreCase(sourceType) || "exp".equalsIgnoreCase(sourceType)) {
            // 获取所有的核算项目类型
            DynamicObjectCollection queries =
                QueryServiceHelper.query("bd_asstacttype", "id", new QFilter("1", "=", 1).toArray());
            for (DynamicObject query : queries) {
                allAsstTypeID.add(query.getString("id"));
            }
        }
        // 如果不是以表达式填写的则需要重定向核算维度上的核算项目和对应的辅助因子
        if (!"exp".equalsIgnoreCase(sourceType)) {
            // 1.遍历凭证核算维度核算项目，映射不在此删除
            boolean itemMapDeleteFlag = false;
            List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
            Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
            while (acctItemMapIt.hasNext()) {
                AbstractVchTplItemMap x = acctItemMapIt.next();
                if (!allAsstTypeID.contains(x.getItemClass())) {
                }
            }
            // 2.对于凭证核算维度核算项目新增
            Set<String> currentItemIDs = assts.getAllItemID();// 当前设置好的主核算维度上所有核算项目类型
            // Only type ids missing from the dimension get a new map, which carries just the item
            // class. Existing maps are kept.
            for (String acctItemID : allAsstTypeID) {
                if (!currentItemIDs.contains(acctItemID)) {// 核算项目类型不存在主核算维度需要新增
                    VchTplMainItemMap itemMap = new VchTplMainItemMap();
                    itemMap.setItemClass(acctItemID);
                    assts.getItemClassMaps().add(itemMap);// 新增核算项目类型
                }
            }
            // 3.删除核算维度上核算项目可能导致不再使用的辅助因子，
            if (itemMapDeleteFlag) {
                // 3.1 获取核算项目映射关联的所有合法辅助因子entityid
                Set<String> allFactorEntitys = new HashSet<String>();
                for (AbstractVchTplItemMap x : acctItemMap) {
                    // Maps with an asstDimMapID of 0 contribute no factor entity ids.
                    if (x.getAsstDimMapID() != 0) {// 当核算项目有这个属性且不为0的时候获取对应的辅助因子映射表条目
                        DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(Long.valueOf(x.getAsstDimMapID()),
                            "ai_asstdimmaptype", "id,fieldmapentry.entityid");
                        DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
                        for (DynamicObject map : mapentry) {
                            allFactorEntitys.add(map.getString("entityid"));
                        }
                    }
                }
                // 3.2删除主要辅助因子中不合法的辅助因子
                List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
                Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
                while (asstFactorsIt.hasNext()) {
                    VchTplAsstDimFactorSource x = asstFactorsIt.next();
                    if (!allFactorEntitys.contains(x.getFactorKey())) {
                        // Removal goes through the iterator so the list can shrink during the loop
                        // without a ConcurrentModificationException.
                        asstFactorsIt.remove();
                    }
                }
            }
        }
    }

    /**
     * 根据现金流量项目返回核算项目类型
     *
     * @param vchtplcashflow the vchtplcashflow
     * @return the set
     */
    private Set<String> updateMainAsstTypeId(final VchTplCashflow vchtplcashflow) {
        Set<String> result = new HashSet<String>();
        List<VchTplCashflowConst> items = vchtplcashflow.getVchFixData();
        // An empty list returns an empty set and skips the query.
        if (items.size() == 0) {
            return result;
        }
        Set<String> asstTypeIds = new HashSet<>(items.size());
        // Ids are put in a set so duplicates are loaded once, with a single "in" query for all
        // items.
        Set<Long> constIds = new HashSet<>(items.size());
        for (VchTplCashflowConst item : items) {
            constIds.add(item.getCashflowConstId());
        }
        DynamicObject[] cashflows = BusinessDataServiceHelper.load("gl_cashflowitem", "id,assistentry.id,assistentry.asstypeid",
            new QFilter[] {new QFilter("id", "in", constIds)});
        for (DynamicObject cashflow : cashflows) {
            DynamicObjectCollection assistentry = cashflow.getDynamicObjectCollection("assistentry");
            for (DynamicObject assitem : assistentry) {
                DynamicObject asstactitem = (DynamicObject) assitem.get("asstypeid");
                if (asstactitem != null) {
                    asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
                }
            }
        }
        result.addAll(asstTypeIds);
        // 返回
        return result;
    }

    /**
     * 接收从辅助核算面板返回的辅助核算内容
     * @param closedCallBackEvent
     */
    private void receiveMainAsstsSet(ClosedCallBackEvent closedCallBackEvent) {
        // A null return value, such as when the panel closes without returning data, changes
        // nothing.
        if (closedCallBackEvent.getReturnData() != null) {
            String returnStr = (String) closedCallBackEvent.getReturnData();
            // Values are written to the current vchentry row, and the same row index keys the page
            // cache entry, for example CacheKey.getKey("ai_vchtemplatecachekey", 3) for row 3.
            int row = this.getModel().getEntryCurrentRowIndex("vchentry");
            // A blank return clears both fields but leaves the page cache untouched.
            if (StringUtils.isBlank(returnStr)) {
                // 返回为空时清空主核算维度
                this.getModel().setValue("mainfassts", "", row);
                this.getModel().setValue("mainfasstdesc", "", row);
            } else {
                VchReturnData retData = (VchReturnData) SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
                VchTplMainAsst vchTempAsst = (VchTplMainAsst) SerializationUtils.fromJsonString(retData.getDataStr(), VchTplMainAsst.class);
                String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", row);
                // A dimension with no item class maps is treated as empty: both fields are cleared
                // and the cache entry is cleared.
                if (vchTempAsst.getItemClassMaps().isEmpty()) {
                    this.getModel().setValue("mainfassts", "", row);
                    this.getModel().setValue("mainfasstdesc", "", row);
                    EntityFieldUtil.clearPageCache(this.getPageCache(), cacheKey, retData);
                } else {
                    // The raw returned JSON is stored, and the description comes from the
                    // deserialized object.
                    this.getModel().setValue("mainfassts", retData.getDataStr(), row);
                    this.getModel().setValue("mainfasstdesc", vchTempAsst.getDesc(), row);
                    EntityFieldUtil.putPageCache(this.getPageCache(), cacheKey, retData);
                }
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 获取扩展配置字段
        loadExtFieldInfo();
        String key = e.getKey();
        // The set lookup uses the trimmed key, but the created control keeps the original key from
        // the event.
        String nodescKey = trimKey(key);
        // 扩展字段
        if (extTplHeadFieldKey.contains(nodescKey) || extTplEntryFieldKey.contains(nodescKey)) {
            TextEdit fieldEdit = new TextEdit();
            fieldEdit.setKey(e.getKey());
            // This plugin receives clicks from every extension field edit.
            fieldEdit.addClickListener(this);
            fieldEdit.setView(getView());
            e.setControl(fieldEdit);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "vchentry");
        FormShowParameter source = (FormShowParameter) e.getSource();
        Tuple<List, List> result = buildDyncColumns(source);
        // A null result leaves both the entry and the header without extension metas, even if one
        // of the two was found.
        if (result == null) {
            logger.info("result can not be null");
            return;
        }
        mapEntry.put("columns", result.item1);
        e.getItems().add(mapEntry);

        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", "fs_baseinfo");
        mapHead.put("items", result.item2);
        e.getItems().add(mapHead);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Extension controls are attached before binding so the extension properties have controls
        // to bind to. Their keys come from the same field list used for the metadata.
        createDynamicFieldEdit();
    }

    /**
     * 创建字段的edit
     */
    private void createDynamicFieldEdit() {
        // 单据体
        EntryAp entryAp = createDynamicEntryAp();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("vchentry");
        List<Control> entryFieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : entryFieldEdits) {
            // The view is set on each control before it is added to the grid or panel.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // 表头
        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        Container flexContainer = (Container) this.getView().getControl("fs_baseinfo");
        List<Control> fieldEdits = ((Container) flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            flexContainer.getItems().add(fieldEdit);
        }

    }

    /**
     * 扩展属性
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The type is cloned so that added properties go onto the returned copy and leave the
            // original type from the event unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1.getMessage());
        }
        // ========动态属性 分录=======
        List<VchTplField> entryFields = (List) this.loadExtFieldInfo().get("entry");
        EntryProp bizEntry = (EntryProp) newMainType.getProperty("bizgroupentry");
        SubEntryProp entry = (SubEntryProp) bizEntry.getDynamicCollectionItemPropertyType().getProperty("vchentry");
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
        TextProp extProp = null;
        TextProp extDescProp = null;
        // Each entry extension property is cloned from flocalamountdesc, so it takes that
        // property's text settings and gets only a new alias, name and display name.
        TextProp prop = (TextProp) entryType.getProperty("flocalamountdesc");
        for (int i = 0; i < entryFields.size(); i++) {
            VchTplField field = entryFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extProp = (TextProp) prop.clone();
                extDescProp = (TextProp) extProp.clone();
            } catch (CloneNotSupportedException e1) {

            }
            if (extProp != null) {
                extProp.setAlias(columnKey);
                extProp.setName(columnKey);
                extProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extProp);
            }
            if (extDescProp != null) {
                extDescProp.setAlias(columnKey + "desc");
                extDescProp.setName(columnKey + "desc");
                extDescProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extDescProp);
            }
        }

        // ========动态属性 表头=======
        List<VchTplField> headFields = (List) this.loadExtFieldInfo().get("head");
        TextProp extHeadProp = null;
        TextProp extHeadDescProp = null;
        // Header extension properties are cloned from conditiondesc and added to the main type
        // itself rather than to an entry type.
        TextProp headProp = (TextProp) newMainType.getProperty("conditiondesc");
        for (int i = 0; i < headFields.size(); i++) {
            VchTplField field = headFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extHeadProp = (TextProp) headProp.clone();
                extHeadDescProp = (TextProp) headProp.clone();
            } catch (CloneNotSupportedException e1) {
            }
            if (extHeadProp != null) {
                extHeadProp.setAlias(columnKey);
                extHeadProp.setName(columnKey);
                extHeadProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadProp);
            }
            if (extHeadDescProp != null) {
                extHeadDescProp.setAlias(columnKey + "desc");
                extHeadDescProp.setName(columnKey + "desc");
                extHeadDescProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadDescProp);
            }
        }

        // Runs after every addProperty call so the rebuilt property index includes the extension
        // properties.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    /**
     * 表头流布局
     *
     * @return
     */
    private FlexPanelAp createDynamicBaseInfoFlexAp() {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey("fs_baseinfo");
        List<VchTplField> headFields = (List) this.loadExtFieldInfo().get("head");
        for (int i = 0; i < headFields.size(); i++) {
            FieldAp fieldAp = new FieldAp();
            VchTplField headField = headFields.get(i);
            String columnKey = headField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(headField.getTplFieldName()));
            fieldAp.setFireUpdEvt(false);
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            // Only the value field calls setVisible(""); the desc companion keeps the default of a
            // new FieldAp.
            fieldAp.setVisible("");
            ap.getItems().add(fieldAp);
            FieldAp fieldApDesc = new FieldAp();
            String columnKeyDesc = headField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(headField.getTplFieldName()));
            fieldApDesc.setFireUpdEvt(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            ap.getItems().add(fieldApDesc);
        }
        return ap;
    }

    /**
     * 创建单据体EntryAp
     *
     * @return
     */
    private EntryAp createDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("vchentry");
        List<VchTplField> entryFields = (List) this.loadExtFieldInfo().get("entry");
        for (int i = 0; i < entryFields.size(); i++) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            VchTplField entryField = entryFields.get(i);
            String columnKey = entryField.getTplFieldKey();
            fieldAp.setId(columnKey);
            fieldAp.setKey(columnKey);
            fieldAp.setName(new LocaleString(entryField.getTplFieldName()));
            // Each value column and each desc column is 140px wide and unfrozen.
            fieldAp.setWidth(new LocaleString("140px"));
            fieldAp.setFireUpdEvt(false);
            fieldAp.setFreeze(false);
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            entryAp.getItems().add(fieldAp);
            EntryFieldAp fieldApDesc = new EntryFieldAp();
            String columnKeyDesc = entryField.getTplFieldKey() + "desc";// 给描述字段加后缀
            fieldApDesc.setId(columnKeyDesc);
            fieldApDesc.setKey(columnKeyDesc);
            fieldApDesc.setName(new LocaleString(entryField.getTplFieldName()));
            fieldApDesc.setWidth(new LocaleString("140px"));
            fieldApDesc.setFireUpdEvt(false);
            fieldApDesc.setFreeze(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            entryAp.getItems().add(fieldApDesc);
        }
        return entryAp;
    }

    /**
     * 构建单据体动态列和表头动态字段
     */
    private Tuple<List, List> buildDyncColumns(final FormShowParameter source) {
        EntryAp entryAp = createDynamicEntryAp();
        List<Map> newColumns = (List) entryAp.createControl().get("columns");
        MetadataService metaService = (MetadataService) ServiceFactory.getService(MetadataService.class);
        String metadata = metaService.loadClientFormMeta(source.getFormId());
        Map parseObj = JSON.parseObject(metadata);

        // The path context > advconap_vchentry > advconchildap_vchentry > vchentry must exist in
        // the loaded client metadata. If any level is missing, null is returned and no custom
        // metas are added.
        JSONArray items = (JSONArray) parseObj.get("items");
        JSONObject context = getJSONObject(items, "id", "context");
        if (context == null) {
            return null;
        }
        JSONArray contextItems = (JSONArray) context.get("items");
        JSONObject advconap_vchentry = getJSONObject(contextItems, "id", "advconap_vchentry");
        if (advconap_vchentry == null) {
            return null;
        }
        JSONArray advconap_vchentryItems = (JSONArray) advconap_vchentry.get("items");
        JSONObject advconchildap_vchentry = getJSONObject(advconap_vchentryItems, "id", "advconchildap_vchentry");
        if (advconchildap_vchentry == null) {
            return null;
        }
        JSONArray advconchildap_vchentryItems = advconchildap_vchentry.getJSONArray("items");
        JSONObject component = getJSONObject(advconchildap_vchentryItems, "id", "vchentry");
        if (component == null) {
            return null;
        }
        JSONArray columns = component.getJSONArray("columns");
        for (int i = 0; i < newColumns.size(); i++) {
            Map map = newColumns.get(i);
            // Only generated columns from index 2 onward are appended. The first two entries of
            // the generated column list are never copied into the form metadata.
            if (i >= 2) {

                JSONObject json = (JSONObject) JSON.toJSON(map);
                columns.add(json);
            }
        }

        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        List<Map> map = (List) flexPanelAp.createControl().get("items");
        JSONObject fs_baseinfo = getJSONObject(contextItems, "id", "fs_baseinfo");
        // By this point the parsed entry columns have already been extended, but returning null
        // here means the caller adds neither the entry columns nor the header items.
        if (fs_baseinfo == null) {
            return null;
        }
        JSONArray fs_baseinfo_items = fs_baseinfo.getJSONArray("items");
        // The new header items are appended to the parsed fs_baseinfo list, so item2 holds the
        // existing items followed by the extension items. Likewise, item1 holds all vchentry
        // columns, not only the added ones.
        fs_baseinfo_items.addAll(map);

        Tuple<List, List> result = new Tuple<List, List>(columns, fs_baseinfo_items);
        return result;
    }

    private JSONObject getJSONObject(final JSONArray items, final String key, final String value) {
        for (int i = 0; i < items.size(); i++) {
            JSONObject obj = items.getJSONObject(i);
            // Calling equals on value means elements without the key are skipped rather than
            // failing. The first match wins, and null means no match.
            if (value.equals(obj.get(key))) {
                return obj;
            }
        }
        return null;
    }

    private Tuple<Boolean, DynamicObject> getSourceTuple() {
        IDataModel model = getModel();
        boolean isEvent = (Boolean) model.getValue("isevent");
        DynamicObject obj = null;
        if (isEvent) {
            obj = (DynamicObject) model.getValue("eventclass");
        } else {
            // The isvoucherentry flag is one-shot: it is reset to "" after use, so the next call
            // without a new flag reads fsourcebill.
            String isEntry = getPageCache().get("isvoucherentry");
            if (StringUtils.isNotEmpty(isEntry)) {
                int curIndex = model.getEntryCurrentRowIndex("vchentry");
                Object value = model.getValue("belongsource", curIndex);
                Object values = getCurrentryRowEntityName(curIndex);
                // The source is chosen in order: belongsource of the current row, then
                // getCurrentryRowEntityName for that row, then fsourcebill. Values are checked
                // through their string form.
                if (value != null && StringUtils.isNotEmpty(value + "")) {
                    obj = BusinessDataServiceHelper.loadSingle(model.getValue("belongsource", curIndex), "bos_entityobject");
                } else if (values != null && StringUtils.isNotEmpty(values + "")) {
                    obj =
                        BusinessDataServiceHelper.loadSingle(values, "bos_entityobject");
                } else {
                    obj = (DynamicObject) model.getValue("fsourcebill");
                }
                getPageCache().put("isvoucherentry", "");
            } else {
                obj = (DynamicObject) model.getValue("fsourcebill");
            }
        }
        return new Tuple<Boolean, DynamicObject>(isEvent, obj);
    }

    private FormShowParameter getFormShowParameter() {
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = (DynamicObject) sourceTuple.item2;
        // Without a source bill no parameter is built and the user is asked to choose one first.
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin", new Object[0]));
        }
        // 给模板设置来源单据相关的属性
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        // The same primary key string is passed under three parameter names.
        showParameter.setCustomParam("billEntityNumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        showParameter.setCustomParam("entitynumber", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        showParameter.setCustomParam("sourcebill", ((DynamicObject) sourceTuple.item2).getPkValue().toString());
        return showParameter;
    }

}
