/*
 * Drives the event rule configuration form. An EventRuleModelCfg is kept Base64-serialized in the
 * page cache, and every value-setting config for amounts, currencies and dimension custom values
 * lives there, keyed by branch id. On load the plugin fills each event line's descriptions and
 * business-dimension rows from that model. On copy it re-keys the model with fresh sequence ids.
 * On save it validates the lines, then rewrites the configs and reference fields. Child forms
 * opened from click() report back through closedCallBack, which caches the returned config and
 * sets the display and id fields. propertyChanged removes configs whose display field was cleared.
 * A set of loaded row numbers and a pending dimextractMap are also shared through the page cache.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;
import kd.fi.v2.fah.constant.enums.event.EventEntryEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.DaoFactory;
import kd.fi.v2.fah.dao.event.FahBizDimComDao;
import kd.fi.v2.fah.dao.event.FahEventRuleCfgDAO;
import kd.fi.v2.fah.dao.event.FahEventRuleDao;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSet;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.models.event.eventrule.EvtRuleRelationDetailsDto;
import kd.fi.v2.fah.storage.impl.BaseMutableArrayMapStorage;
import kd.fi.v2.fah.util.FahEventRuleUtils;
import kd.fi.v2.fah.util.PermUtils;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.ExtractFieldUtils;
import kd.fi.v2.fah.utils.FahAcctRuleUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 事件规则配置页面插件
 */
public class FahEventRulePlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Page cache key for the serialized EventRuleModelCfg. Every read through getEventRuleModel
     * deserializes a new instance, so any change is lost unless it is written back with
     * cacheEventRuleModel.
     */
    private static final String EVENT_RULE_MODEL = "eventRuleModel";

    /**
     * Key of the event line entry. It is also the grid whose row clicks reach entryRowClick, and
     * the prefix of the "evtrule_line.id" value read in click.
     */
    private static final String EVENT_RULE_LINE = "evtrule_line";

    /**
     * Sub-entry of each event line that holds the business dimension rows and the ids of their
     * preset and custom value configs.
     */
    private static final String DIM_EXTRACT = "dimextract";

    /**
     * Combo of date fields from the source entry and its parent entities, filled by
     * initDateComboItems.
     */
    private static final String BIZ_DATE = "bizdate";

    /**
     * Combo holding the registered source date field; it is shown only while needacct is true.
     */
    private static final String BOOKED_DATE = "bookeddate";

    private static final String SOURCE_ENTRY = "sourceentry";

    private static final String CURRENCY_MAP = "currencyMap";

    /**
     * Display text of the relation-carry rows. It is also the close callback action id that
     * showRelationForm uses and closedCallBack matches.
     */
    private static final String RELATION = "relation";
    /**
     * 关联携带信息
     */
    private static final String RELATION_ENTITY = "relationentity";
    /**
     * 参考字段，事件规则级别
     */
    private static final String REFERENCE_FIELD = "referencefield";
    /**
     * 参考字段，事件规则级别，缓存
     */
    private static final String REFERENCE_FIELD_CACHE = "referencefield_cache";
    /**
     * 参考字段，事件行级别
     */
    private static final String REFERENCE_FIELD_LINE = "referencefield_line";
    /**
     * 参考字段，事件行级别，存储值，JSON字符串
     */
    private static final String REFERENCE_FIELD_LINE_VAL = "referencefield_line_val";
    /**
     * 缓存参考字段数据初始化
     */
    private static final String REFERENCE_FIELD_INFO_IS_INIT = "ReferenceFieldInfoIsInit";

    /**
     * Wires toolbar items to itemClick, field clicks to beforeClick and click, and line grid row
     * clicks to entryRowClick, and narrows the line type F7 list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件
        this.addItemClickListeners("tbmain");
        this.addItemClickListeners("dimbar");
        // Every key listed here is dispatched by the switch in click. sub_customvalue and the line
        // reference field are first vetted by beforeClick.
        this.addClickListeners("bizorg", "entry_amount", "sub_extract", "precalc", "entry_currency",
            "sub_customvalue", RELATION, REFERENCE_FIELD, REFERENCE_FIELD_LINE);
        EntryGrid entryentity = this.getControl(EVENT_RULE_LINE);
        entryentity.addRowClickListener(this);
        BasedataEdit basedataEdit = this.getControl("entry_linetype");
        // Hides line types already used on other rows, so that each line type appears on one row
        // only. The current row's own type is taken out of the exclusion set so it stays
        // selectable. Example: rows hold types 10, 20 and 30 and the row with 20 is edited, so the
        // filter becomes id not in {10, 30}.
        basedataEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject entryLinetype = (DynamicObject)this.getModel().getValue("entry_linetype");
            Long currentId = (entryLinetype == null ? null : entryLinetype.getLong("id"));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EVENT_RULE_LINE);
            // The set is built from the model rows at the moment the F7 opens, so rows added or
            // changed since load are counted.
            Set<Long> ids = new HashSet(entryEntity.size());
            for (DynamicObject obj : entryEntity) {
                DynamicObject obj1 = obj.getDynamicObject("entry_linetype");
                if (obj1 != null) {
                    ids.add(obj1.getLong("id"));
                }
            }
            // Without this removal, the value already on the current row would be filtered out of
            // its own selection list.
            if (currentId != null) {
                ids.remove(currentId);
            }
            QFilter filter = new QFilter("id", "not in", ids);
            ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });
    }

    /**
     * Sets up a brand-new rule: it reserves an id, copies the source bill from the parent view,
     * and fills the source entry combo.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化码表字段
        if (!this.isEdit() && this.getCopyPk() == null) {
            // 生成规则id
            SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
            // One id is read from the named sequence on the "ai" route. It becomes the rule id
            // that getModelId later passes to child forms and DAO calls.
            Long[] id = sReader.getSequences(new Long[1], "fah_valmap_typenew", 1);
            this.getModel().setValue("id", id[0]);
            // The parent view must have put "number" into its page cache before opening this form;
            // it becomes the source bill in "group".
            String billno =
                (String)this.getView().getParentView().getPageCache().get("number");
            this.getModel().setValue("group", billno);
            // The source entry combo depends on "group", so it is filled after group is set.
            this.initSourceEntryComboItems();
        }
    }

    /**
     * Handles two cases. An existing rule is loaded from storage and its rows are decorated. A
     * copy is rebuilt from the copied rule with new ids. Both cases then share a tail that loads
     * row 0's dimensions and fills the combos.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 默认显示核算维度页签
        this.setTabVisible(true);
        // Existing rule that is not being copied: the model comes from storage by id, and
        // descriptions are derived for each row.
        if (!this.isNew() && !(this.getCopyPk() != null)) {
            // Caches the model right away, because updateBizGrpEntry and the handlers fired by
            // setValue below read it from the page cache.
            EventRuleModelCfg model = EventRuleUtils.loadEventRuleModel(this.getModelId());
            this.cacheEventRuleModel(model);
            // Source bill metadata is used to turn stored field paths into long display names.
            MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType(model.getSourcePage());
            // index follows the row position so that each setValue call writes to the row being
            // read.
            int index = 0;
            DynamicObjectCollection lineEntry = this.getModel().getEntryEntity(EVENT_RULE_LINE);
            for (DynamicObject obj : lineEntry) {
                // The config is looked up by the row's stored branch id. When the id is 0 or
                // absent from the model, the description is left as bound.
                DynamicExtractFieldValueSetData amount = model.getDynamicExtractFieldCfgs()
                    .get(obj.getLong("entry_amountid"));
                if (amount != null) {
                    String desc = FahAcctRuleUtils.getFieldLongName(
                        (amount.getFieldValueSetList().get(0)).getTextValue(), mainEntityType);
                    this.getModel().setValue("entry_amount", desc, index);
                }
                DynamicExtractFieldValueSetData currency = model.getDynamicExtractFieldCfgs()
                    .get(obj.getLong("entry_currencyid"));
                if (currency != null) {
                    String desc2 = FahAcctRuleUtils.getFieldLongName(
                        (currency.getFieldValueSetList().get(0)).getTextValue(), mainEntityType);
                    this.getModel().setValue("entry_currency", desc2, index);
                }
                // A stored bizdim fills the dimension rows without clearing them. Otherwise the
                // combination is looked up from the line type, and null or 0 means the line type
                // has none.
                if (obj.getDynamicObject("bizdim") != null) {
                    this.updateBizGrpEntry(false, index,
                        obj.getDynamicObject("bizdim").getLong("id"));
                } else {
                    Long bizdimid = FahEventRuleCfgDAO
                        .getBizGimId(obj.getLong("entry_linetype.id"));
                    if (bizdimid != null && bizdimid != 0L) {
                        this.getModel().setValue("bizdim", bizdimid, index);
                        this.updateBizGrpEntry(false, index, bizdimid);
                    }
                }
                index++;
            }
            // 设置参考字段信息
            this.setReferenceFieldInfo();
            this.getView().updateView(EVENT_RULE_LINE);
            this.getView().setVisible((Boolean)this.getModel().getValue("needacct"), "bookeddate");
            // 清空修改标识
            this.getModel().setDataChanged(false);
            // The block below finds dimensions added to a line's business dimension combination
            // after the rule was saved, and lists them in one tip.
            DynamicObjectCollection lines = this.getModel().getEntryEntity(EVENT_RULE_LINE);
            Set<Long> dimGrpIds = new LinkedHashSet<>(lines.size());
            Set<Long> evtLineIds = new LinkedHashSet<>(lines.size());
            // biz dim group id -> evt line type number,name
            Map<Long, String[]> valueMap = new HashMap<>(lines.size());
            for (DynamicObject row : lines) {
                Long bizdimid = row.getLong("bizdim.id");
                // Lines with a bizdim id of 0 have no combination and are not checked.
                if (bizdimid != 0L) {
                    dimGrpIds.add(bizdimid);
                    evtLineIds.add(row.getLong("id"));
                    valueMap.put(bizdimid, new String[] {row.getString("entry_linetype.number"),
                        row.getString("entry_linetype.name")});
                }
            }
            // Returns every dimension of the gathered combinations, one row per dimension inner
            // id.
            DataSet rows = FahEventRuleCfgDAO.getAllDimGrp(dimGrpIds);
            if (rows != null) {
                // diminnerid -> headId, headNumber, headName, detailNumber, detailName
                Map<Long, Object[]> temp = new LinkedHashMap<>();
                // The map is keyed by inner id, so a dimension repeated across rows appears once.
                for (Row row : rows) {
                    temp.put(row.getLong("DimInnerId"), new Object[] {row.getLong("headid"),
                        row.getString("headnumber"), row.getString("headname"),
                        row.getString("BizDimTypeNum"), row.getString("BizDimTypeName")});
                }
                rows.close();
                // Dimensions already stored on these lines are removed from temp, which leaves
                // only the dimensions the lines do not have yet.
                DataSet lineDimGrps = FahEventRuleCfgDAO.getAllEvtLineDimGrp(evtLineIds);
                if (lineDimGrps != null) {
                    Iterator<Row> iteratorNew = lineDimGrps.iterator();
                    while (iteratorNew.hasNext()) {
                        Row row = iteratorNew.next();
                        temp.remove(row.getLong("diminnerid"));
                    }
                    lineDimGrps.close();
                }
                // Messages are grouped by line type number. The first missing dimension creates a
                // three-part list of line type, combination and dimension; each later one is
                // appended to the third part with "、". Example: line type A lacks dimensions X and
                // Y, so one line ends with 【X,…】、【Y,…】.
                if (!temp.isEmpty()) {
                    Map<String, List<String>> messageMap = new HashMap<>(temp.size());
                    for (Map.Entry<Long, Object[]> entry : temp.entrySet()) {
                        Object[] values = entry.getValue();
                        // The combination head id in values[0] is used as the key into valueMap,
                        // whose keys are the bizdim ids gathered above.
                        String evtLineTypeNumber = valueMap.get(values[0])[0];
                        String evtLineTypeName = valueMap.get(values[0])[1];
                        if (messageMap.get(evtLineTypeNumber) == null) {
                            List<String> valueList = new LinkedList<>();
                            valueList.add(
                                "【" + evtLineTypeNumber + "," + evtLineTypeName + "】");
                            valueList.add("【" + values[1] + "," + values[2] + "】");
                            valueList.add("【" + values[3] + "," + values[4] + "】");
                            messageMap.put(evtLineTypeNumber, valueList);
                        } else {
                            List<String> valueList = messageMap.get(evtLineTypeNumber);
                            String value = valueList.get(2);
                            value += "、" + "【" + values[3] + "," + values[4] + "】";
                            valueList.set(2, value);
                        }
                    }
                    StringBuilder message = new StringBuilder();
                    for (List<String> entry : messageMap.values()) {
                        message.append(String.format(
                            ResManager.loadKDString(
                                "事件行类型%1$s对应的业务维度组合%2$s下新增了业务维度%3$s，请维护字段取值。",
                                "FahEventRulePlugin_12", "fi-ai-formplugin"),
                            entry.get(0), entry.get(1), entry.get(2)))
                            .append("\n");
                    }
                    // This is a tip only; loading continues and the user fills in the new
                    // dimensions' values.
                    this.getView().showTipNotification(message.toString());
                }
            }
        } else if (this.getCopyPk() != null) {
            Long pk = ObjectConverterFactory.getLong(this.getCopyPk());
            DynamicObject obj = FahEventRuleCfgDAO.loadEventRuleDyn(pk);
            EventRuleModelCfg model = EventRuleUtils.generateEventRuleModelByDyn(obj);
            // 生成新的核算维度及取值关系id并给行分录赋值
            SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
            // The new rule id is set on both the form and the model, so the configs written at
            // save belong to the copy.
            Long ruleId = sReader.getSequences(new Long[1], "fah_valmap_typenew", 1)[0];
            this.getModel().setValue("id", ruleId);
            model.setId(ruleId);
            this.getModel().setValue("group", model.getSourcePage());
            this.getModel().setValue("sourceentry", model.getSourceEntry());
            this.getModel().setValue("bizorg", model.getBizOrgNum());
            this.getModel().setValue("eventclass", model.getEventClassId());
            this.getModel().setValue("eventtype", model.getEventTypeId());
            this.getModel().setValue("bizdate", model.getBizDateNum());
            this.getModel().setValue("needacct", model.getNeedAcct());
            // The booked date is only copied when accounting is needed; otherwise the field stays
            // empty and hidden.
            if (model.getNeedAcct()) {
                this.getModel().setValue("bookeddate", model.getAcctDateNum());
            }
            this.getView().setVisible(model.getNeedAcct(), "bookeddate");
            BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> dynamicExtractFieldCfgs =
                model.getDynamicExtractFieldCfgs();
            // Maps each old config branch id to its new one. Row fields that pointed at old ids
            // are translated through it below.
            Map<Long, Long> oldNewPkMap = new HashMap<>(dynamicExtractFieldCfgs.size());
            // 取值配置数据
            if (!dynamicExtractFieldCfgs.isEmpty()) {
                // Fetches one new id per config in a single sequence call; the ids are then handed
                // out in iteration order.
                Long[] dataPks = sReader.getSequences(
                    new Long[dynamicExtractFieldCfgs.size()], "fah_dyn_extfld_val",
                    dynamicExtractFieldCfgs.size());
                List<DynamicExtractFieldValueSetData> newDataList = new LinkedList<>();
                int index = 0;
                // Each config gets a new branch id, and its first value set gets the same id plus
                // the new rule id. Example: configs 101 and 102 with new ids 9001 and 9002 give
                // the map {101→9001, 102→9002}.
                for (DynamicExtractFieldValueSetData cfgData : dynamicExtractFieldCfgs) {
                    Long dataPk = dataPks[index];
                    oldNewPkMap.put(cfgData.getBranchId(), dataPk);
                    cfgData.setBranchId(dataPk);
                    cfgData.getFieldValueSetList().get(0).setId(dataPk);
                    cfgData.getFieldValueSetList().get(0).setRuleId(ruleId);
                    newDataList.add(cfgData);
                    index++;
                }
                // Clearing and re-adding the configs makes the storage reachable under the new
                // ids, which the get(newAmountId) calls below rely on.
                model.getDynamicExtractFieldCfgs().clear();
                model.getDynamicExtractFieldCfgs().addAll(newDataList);
            }
            DynamicObjectCollection evtruleLines =
                obj.getDynamicObjectCollection(EVENT_RULE_LINE);
            // The re-keyed model is cached before any row value is set, because handlers fired by
            // those setValue calls read the model from the cache.
            this.cacheEventRuleModel(model);
            // The bound rows of the copied rule are dropped and recreated empty, one per source
            // line, then filled in by position.
            this.getModel().deleteEntryData(EVENT_RULE_LINE);
            if (!evtruleLines.isEmpty()) {
                this.getModel().batchCreateNewEntryRow(EVENT_RULE_LINE, evtruleLines.size());
                MainEntityType mainEntityType =
                    EntityMetadataCache.getDataEntityType(model.getSourcePage());
                int index = 0;
                for (DynamicObject evtruleLine : evtruleLines) {
                    DynamicObjectCollection dimextractLines =
                        evtruleLine.getDynamicObjectCollection(DIM_EXTRACT);
                    // cache dimextractMap
                    HashMap<Long, List<Long>> dimextractMap;
                    // The pending map accumulates across lines in the page cache. It is keyed by
                    // line type id and lists the new custom value ids in dimension row order.
                    // updateBizGrpEntry applies the list to a line's dimension rows and then
                    // removes the entry.
                    if (getPageCache().get("dimextractMap") != null) {
                        dimextractMap = (HashMap<Long, List<Long>>)SerializationUtils
                            .deSerializeFromBase64(getPageCache().get("dimextractMap"));
                    } else {
                        dimextractMap = new LinkedHashMap<>(evtruleLines.size());
                    }
                    for (DynamicObject dimextractLine : dimextractLines) {
                        // A dimension row whose old id has no mapping contributes null, which
                        // keeps list positions aligned with the dimension rows.
                        dimextractMap
                            .computeIfAbsent(evtruleLine.getLong("entry_linetype_id"),
                                v -> new LinkedList<>())
                            .add(oldNewPkMap.get(dimextractLine.getLong("sub_customvalueid")));
                    }
                    // The map is stored before entry_linetype is set on the row, so it is already
                    // present when updateBizGrpEntry runs for this line.
                    getPageCache().put("dimextractMap",
                        SerializationUtils.serializeToBase64(dimextractMap));
                    this.getModel().setValue("entry_linetype",
                        evtruleLine.get("entry_linetype"), index);
                    this.getModel().setValue("entry_enable",
                        evtruleLine.getBoolean("entry_enable"), index);
                    // The amount and currency ids are translated to the re-keyed configs; an id
                    // with no mapping becomes null.
                    Long newAmountId = oldNewPkMap.get(evtruleLine.getLong("entry_amountid"));
                    this.getModel().setValue("entry_amountid", newAmountId, index);
                    Long newCurId = oldNewPkMap.get(evtruleLine.getLong("entry_currencyid"));
                    this.getModel().setValue("entry_currencyid", newCurId, index);
                    DynamicExtractFieldValueSetData amount =
                        model.getDynamicExtractFieldCfgs().get(newAmountId);
                    if (amount != null) {
                        String desc = FahAcctRuleUtils
                            .getFieldLongName(
                                (amount.getFieldValueSetList().get(0)).getTextValue(),
                                mainEntityType);
                        this.getModel().setValue("entry_amount", desc, index);
                    }
                    DynamicExtractFieldValueSetData currency =
                        model.getDynamicExtractFieldCfgs().get(newCurId);
                    if (currency != null) {
                        String desc2 = FahAcctRuleUtils
                            .getFieldLongName(
                                (currency.getFieldValueSetList().get(0)).getTextValue(),
                                mainEntityType);
                        this.getModel().setValue("entry_currency", desc2, index);
                    }
                    if (evtruleLine
                        .getDynamicObject("bizdim") != null) {
                        this.updateBizGrpEntry(false, index, evtruleLine.getDynamicObject("bizdim")
                            .getLong("id"));
                    }
                    index++;
                }
            }
            // Writes the re-keyed model back last, so the page cache holds it after any handler
            // that read and re-cached the model during row setup.
            this.cacheEventRuleModel(model);
        }
        // Acts as a click on row 0 so that the first line's dimension rows and their descriptions
        // are loaded when the form opens.
        this.entryRowClick(new RowClickEvent(this.getControl(EVENT_RULE_LINE), 0));
        // true keeps the bound bizorg value instead of selecting the first organization.
        this.initBizOrgComboItems(true);
        this.initSourceEntryComboItems();
        this.initDateComboItems();
        // 仅事件单据允许编辑币别取值
        this.getView().setEnable(
            DataModelUtils.isEventBill((String)this.getModel().getValue("group_id")), -1,
            "entry_currency");
    }

    /**
     * 设置参考字段信息
     */
    private void setReferenceFieldInfo() {
        // 获取事件规则下的业务字段
        List<EvtReferenceFieldDto> fieldDtos =
            FahEventRuleDao.queryReferenceFieldByEvtRule(this.getModelId(), null);
        if (!fieldDtos.isEmpty()) {
            // evtLineId, fieldDtoList
            Map<Long, List<EvtReferenceFieldDto>> fieldDtoMap = new HashMap<>(fieldDtos.size());
            for (EvtReferenceFieldDto fieldDto : fieldDtos) {
                fieldDtoMap.computeIfAbsent(fieldDto.getEvtLineId(), d -> new ArrayList<>())
                    .add(fieldDto);
            }
            // Rule-level entries carry a line id of 0.
            List<EvtReferenceFieldDto> headRefField = fieldDtoMap.get(0L);
            if (null != headRefField && !headRefField.isEmpty()) {
                String display = getReferenceFieldDisplay(headRefField);
                this.getModel().setValue(REFERENCE_FIELD, display);
                getPageCache().put(REFERENCE_FIELD_CACHE,
                    SerializationUtils.toJsonString(headRefField));
            }
            // 事件行级别
            DynamicObjectCollection evtLines = this.getModel().getEntryEntity(EVENT_RULE_LINE);
            for (int i = 0; i < evtLines.size(); i++) {
                DynamicObject evtLine = evtLines.get(i);
                // Rows are matched by the entry row id, so a row created after the last save finds
                // nothing here.
                List<EvtReferenceFieldDto> lineRefField = fieldDtoMap.get(evtLine.getLong("id"));
                if (null != lineRefField && !lineRefField.isEmpty()) {
                    String display = getReferenceFieldDisplay(lineRefField);
                    this.getModel().setValue(REFERENCE_FIELD_LINE, display, i);
                    this.getModel().setValue(REFERENCE_FIELD_LINE_VAL,
                        SerializationUtils.toJsonString(lineRefField), i);
                }
            }
        }
        getPageCache().put(REFERENCE_FIELD_INFO_IS_INIT, Boolean.TRUE.toString());
    }

    /**
     * Stores the set of 1-based line numbers whose dimension rows have already been loaded in this
     * session.
     */
    private void cacheClickSeqSet(Set<Integer> clickSeqSet) {
        this.getPageCache().put("clickSeqSet", SerializationUtils.serializeToBase64(clickSeqSet));
    }

    /**
     * Returns an empty set when nothing is cached yet, so the first click on any row loads it.
     */
    protected Set<Integer> getClickSeqSet() {
        Set<Integer> clickSeqSet;
        if (!StringUtils.isEmpty(this.getView().getPageCache().get("clickSeqSet"))) {
            clickSeqSet = (Set<Integer>)SerializationUtils
                .deSerializeFromBase64(this.getView().getPageCache().get("clickSeqSet"));
        } else {
            clickSeqSet = new HashSet<>(5);
        }
        return clickSeqSet;
    }

    /**
     * Loads a line's dimension rows and value descriptions once per row per session, tracked by
     * the cached click set. The first branch serves saved rules and fills the descriptions too.
     * The second serves new rules from the second row on and only syncs the rows.
     */
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // -1 means no row is selected, and then nothing is loaded.
        if (evt.getRow() == -1) {
            return;
        }
        IDataModel dataModel = this.getModel();
        Set<Integer> clickSeqSet = this.getClickSeqSet();
        // "bizdim" is read from the current line, and row numbers are stored 1-based, so row index
        // 0 is recorded as 1.
        if (!this.isNew() && dataModel.getValue("bizdim") != null
            && !clickSeqSet.contains(evt.getRow() + 1)) {
            clickSeqSet.add(evt.getRow() + 1);
            updateBizGrpEntry(false, evt.getRow(),
                ((DynamicObject)dataModel.getValue("bizdim")).getLong("id"));
            BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> datas =
                this.getEventRuleModel().getDynamicExtractFieldCfgs();
            // Field paths are resolved against the source bill in group_id.
            MainEntityType mainEntityType =
                EntityMetadataCache.getDataEntityType((String)this.getModel().getValue("group_id"));
            // i follows the position in the selected line's dimension entry so that each
            // description is written to its own row.
            int i = 0;
            for (DynamicObject value : dataModel.getEntryEntity(DIM_EXTRACT)) {
                DynamicExtractFieldValueSetData presetvalue =
                    datas.get(value.getLong("sub_presetvalueid"));
                DynamicExtractFieldValueSetData customvalue =
                    datas.get(value.getLong("sub_customvalueid"));
                dataModel.setValue("sub_presetvalue",
                    presetvalue != null
                        ? FahAcctRuleUtils.getFieldLongName(
                            presetvalue.getFieldValueSetList().get(0).getTextValue(), mainEntityType)
                        : null,
                    i);
                String customValueDesc = null;
                if (null != customvalue) {
                    DynamicExtractFieldValueSet valueSet = customvalue.getFieldValueSetList().get(0);
                    // A source field config shows the field's long name, and a relation config
                    // shows the enum description.
                    if (ExtractTypeEnum.SOURCE_FIELD == valueSet.getGetValueType()) {
                        customValueDesc = FahAcctRuleUtils.getFieldLongName(valueSet.getTextValue(),
                            mainEntityType);
                    } else if (ExtractTypeEnum.RELATION == valueSet.getGetValueType()) {
                        customValueDesc = ExtractTypeEnum.RELATION.getDesc().loadKDString();
                    } else if (ExtractTypeEnum.REFERENCE_FIELD == valueSet.getGetValueType()) {
                        // A reference field config's text value is parsed as a reference field id
                        // and looked up. A rule-level field (line id 0) is prefixed with the
                        // basic-information caption, otherwise with the current line type name.
                        // Example: a rule-level field X displays as "基本信息.X".
                        String textValue = valueSet.getTextValue();
                        if (StringUtils.isNotEmpty(textValue)) {
                            long referenceFieldId = Long.parseLong(textValue);
                            EvtReferenceFieldDto referenceFieldDto =
                                FahEventRuleDao.queryReferenceFieldById(referenceFieldId);
                            if (null != referenceFieldDto) {
                                String captionPrefix = "";
                                if (referenceFieldDto.getEvtLineId() == 0) {
                                    captionPrefix = ResManager.loadKDString("基本信息",
                                        "FahDynFieldValSetDetailEdit_5", "fi-ai-formplugin");
                                } else {
                                    DynamicObject lineType = (DynamicObject)getModel().getValue("entry_linetype");
                                    if (null != lineType) {
                                        captionPrefix = lineType.getString("name");
                                    }
                                }
                                customValueDesc = captionPrefix + "." + referenceFieldDto.getFieldName();
                            }
                        }
                    }
                }
                dataModel.setValue("sub_customvalue", customValueDesc, i);
                i++;
            }
            // Resets the dirty flag so that the descriptions filled in here are not treated as
            // edits.
            dataModel.setDataChanged(false);
        } else if (dataModel.getValue("bizdim") != null
            && !clickSeqSet.contains(evt.getRow() + 1) && evt.getRow() > 0) {
            clickSeqSet.add(evt.getRow() + 1);
            updateBizGrpEntry(false, evt.getRow(),
                ((DynamicObject)dataModel.getValue("bizdim")).getLong("id"));
            dataModel.setDataChanged(false);
        }
        // The set is written back on every click, even when it is unchanged.
        this.cacheClickSeqSet(clickSeqSet);
    }

    /**
     * Keeps the cached click set in line with row positions after a deletion.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        Set<Integer> clickSeqSet = this.getClickSeqSet();
        for (int index : rowIndexs) {
            // Deleted rows drop their 1-based number, and the numbers of the rows below them move
            // up with those rows.
            clickSeqSet.remove(index + 1);
        }
        // Each remaining number drops by the count of deleted rows above it. Example: the set is
        // {1, 3, 5} and the row at index 2 is deleted; 3 is removed and 5 becomes 4, which gives
        // {1, 4}.
        Set<Integer> shiftedSeqSet = new HashSet<>(clickSeqSet.size());
        for (Integer seq : clickSeqSet) {
            int removedAbove = 0;
            for (int index : rowIndexs) {
                if (index + 1 < seq) {
                    removedAbove++;
                }
            }
            shiftedSeqSet.add(seq - removedAbove);
        }
        this.cacheClickSeqSet(shiftedSeqSet);
    }

    /**
     * Keeps the cached model and the dependent fields consistent after edits. Only the first
     * change-set entry is read, so its row index is the one used for per-row lookups.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propertyName) {
            // Clearing the amount removes both the amount and currency configs. Clearing or
            // replacing the amount also removes every custom value config of the line's
            // dimensions, together with the relation and line reference fields that depend on it.
            case "entry_amount": {
                // 金额清空时，移除金额及币种的取值配置
                EventRuleModelCfg amountModel = this.getEventRuleModel();
                BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> extractFieldCfgs =
                    amountModel.getDynamicExtractFieldCfgs();
                // The config ids are read from the changed row before the id fields are nulled.
                if (StringUtils.isEmpty(newValue)) {
                    Long entryAmountid =
                        ObjectConverterFactory.getLong(this.getModel().getValue("entry_amountid", rowIndex));
                    extractFieldCfgs.removeEx(entryAmountid);
                    this.getModel().setValue("entry_amountid", null);
                    Long entryCurrencyId =
                        (Long)this.getModel().getValue("entry_currencyid", rowIndex);
                    extractFieldCfgs.removeEx(entryCurrencyId);
                    this.getModel().setValue("entry_currency", null);
                }
                // 取值对象改变后，删除对应的自定义取值字段
                if (StringUtils.isEmpty(newValue)
                    || (oldValue != null && !newValue.equals(oldValue))) {
                    for (int i = 0; i < this.getModel().getEntryRowCount(DIM_EXTRACT); i++) {
                        Object customValue = this.getModel().getValue("sub_customvalueid", i);
                        // Integer values are skipped, which keeps the cast to Long below from
                        // failing.
                        if (customValue != null && !(customValue instanceof Integer)) {
                            extractFieldCfgs.removeEx((Long)customValue);
                            this.getModel().setValue("sub_customvalue", null, i);
                            this.getModel().setValue("sub_customvalueid", null, i);
                        }
                    }
                    // 清空关联携带信息
                    this.getModel().setValue(RELATION, null);
                    // 清空参考字段
                    this.getModel().setValue(REFERENCE_FIELD_LINE, null);
                }
                // The model is written back even when nothing was removed, which also stores the
                // handler's own copy.
                this.cacheEventRuleModel(amountModel);
                break;
            }
            case "entry_currency":
                // Only clearing matters here; a new currency arrives through closedCallBack, which
                // caches its own config.
                if (StringUtils.isEmpty(newValue)) {
                    EventRuleModelCfg model = this.getEventRuleModel();
                    Long entryCurrencyid =
                        ObjectConverterFactory.getLong(this.getModel().getValue("entry_currencyid", rowIndex));
                    model.getDynamicExtractFieldCfgs().removeEx(entryCurrencyid);
                    this.getModel().setValue("entry_currencyid", null);
                    this.cacheEventRuleModel(model);
                }
                break;
            case "sub_extract":
                if (StringUtils.isEmpty(newValue)) {
                    EventRuleModelCfg model = this.getEventRuleModel();
                    Long subExtractid =
                        ObjectConverterFactory.getLong(this.getModel().getValue("sub_extractid", rowIndex));
                    model.getDynamicExtractFieldCfgs().removeEx(subExtractid);
                    this.getModel().setValue("sub_extractid", null);
                    this.cacheEventRuleModel(model);
                }
                break;
            // A new source entry invalidates everything that was chosen from the old one. That
            // covers the organization, both dates, the rule reference field, each line's amount
            // and currency, and every custom value of every line.
            case "sourceentry":
                // 清空组织
                this.getModel().setValue("bizorg", null);
                // 清空业务日期
                this.getModel().setValue(BIZ_DATE, null);
                // 清空入账日期
                this.getModel().setValue(BOOKED_DATE, null);
                // 清空参考字段
                this.getModel().setValue(REFERENCE_FIELD, null);
                // 清空金额和币种
                for (int i = 0; i < this.getModel().getEntryEntity(EVENT_RULE_LINE).size(); i++) {
                    // Nulling entry_amount fires the entry_amount case for each row, which removes
                    // that row's configs.
                    this.getModel().setValue("entry_amount", null, i);
                    this.getModel().setValue("entry_currency", null, i);
                }
                DynamicObjectCollection eventLines = this.getModel().getEntryEntity(EVENT_RULE_LINE);
                // Custom values are nulled on the row objects directly across all lines. That
                // fires no change events and removes no configs, so the view is refreshed
                // explicitly.
                for (DynamicObject eventLine : eventLines) {
                    DynamicObjectCollection bizdatas =
                        eventLine.getDynamicObjectCollection(DIM_EXTRACT);
                    for (DynamicObject bizdata : bizdatas) {
                        bizdata.set("sub_customvalue", null);
                        bizdata.set("sub_customvalueid", null);
                    }
                }
                this.getView().updateView(DIM_EXTRACT);
                // false selects the first organization of the new entry.
                this.initBizOrgComboItems(false);
                this.initDateComboItems();
                break;
            case "needacct":
                this.getView().setVisible((Boolean)newValue, "bookeddate");
                break;
            // A new line type sets the line's bizdim, which fires the bizdim case below and
            // rebuilds the dimension rows.
            case "entry_linetype":
                if (newValue == null) {
                    this.getModel().setValue("bizdim", null);
                } else {
                    Long id = ((DynamicObject)newValue).getLong("id");
                    this.getModel().setValue("bizdim", FahEventRuleCfgDAO.getBizGimId(id), rowIndex);
                }
                // 清空关联携带信息
                this.getModel().setValue(RELATION, null);
                // 清空参考字段
                this.getModel().setValue(REFERENCE_FIELD_LINE, null);
                break;
            // A null bizdim drops the dimension rows; a new bizdim rebuilds them with clearing.
            case "bizdim":
                if (newValue == null) {
                    this.getModel().deleteEntryData(DIM_EXTRACT);
                } else {
                    this.updateBizGrpEntry(true, rowIndex,
                        ((DynamicObject)newValue).getLong("id"));
                }
                // The row is marked as loaded so that a later click does not rebuild it again
                // through entryRowClick.
                Set<Integer> clickSeqSet = this.getClickSeqSet();
                clickSeqSet.add(rowIndex + 1);
                this.cacheClickSeqSet(clickSeqSet);
                break;
            // Clearing the relation removes the relation rows and every custom value config that
            // takes its value from a relation.
            case RELATION:
                // 关联携带信息为空时，清空取值方式为关联关系的取值字段
                if (kd.bos.dataentity.utils.StringUtils.isBlank(newValue)) {
                    this.getModel().deleteEntryData(RELATION_ENTITY);
                    DynamicObjectCollection dimEntity = this.getModel().getEntryEntity(DIM_EXTRACT);
                    if (null != dimEntity && !dimEntity.isEmpty()) {
                        EventRuleModelCfg model = this.getEventRuleModel();
                        for (int i = 0; i < dimEntity.size(); i++) {
                            DynamicObject dim = dimEntity.get(i);
                            // A row without a custom value has no config, and the lookup returns
                            // null.
                            Long customValueId = dim.getLong("sub_customvalueid");
                            // 可能为空，没取值配置
                            DynamicExtractFieldValueSetData valueSetData =
                                model.getDynamicExtractFieldCfgs().get(customValueId);
                            if (null != valueSetData && ExtractTypeEnum.RELATION == valueSetData
                                .getFieldValueSetList().get(0).getGetValueType()) {
                                model.getDynamicExtractFieldCfgs().removeEx(customValueId);
                                this.getModel().setValue("sub_customvalue", null, i);
                                this.getModel().setValue("sub_customvalueid", null, i);
                            }
                        }
                    }
                }
                break;
            case REFERENCE_FIELD:
                // Clearing a non-empty rule reference field first checks the cached JSON. When an
                // accounting rule uses one of its fields, the old value is restored and the
                // handler stops before the cache is removed.
                if (StringUtils.isEmpty(newValue) && StringUtils.isNotEmpty((String)oldValue)) {
                    String referenceField = getPageCache().get(REFERENCE_FIELD_CACHE);
                    if (StringUtils.isNotEmpty(referenceField) && checkBeforeDelete(REFERENCE_FIELD,
                        oldValue, referenceField)) {
                        return;
                    }
                }
                // 参考字段事件规则移除
                if (StringUtils.isEmpty(newValue)) {
                    getPageCache().remove(REFERENCE_FIELD_CACHE);
                }
                // The dimension rows are refreshed on both set and clear, so custom values
                // pointing at dropped fields are cleared.
                refreshReferenceFieldOfDim();
                break;
            case REFERENCE_FIELD_LINE:
                // Same check as above for the line-level field, whose JSON is read from the row's
                // value field.
                if (StringUtils.isEmpty(newValue) && StringUtils.isNotEmpty((String)oldValue)) {
                    String referenceField =
                        (String)this.getModel().getValue(REFERENCE_FIELD_LINE_VAL);
                    if (StringUtils.isNotEmpty(referenceField) && checkBeforeDelete(REFERENCE_FIELD_LINE,
                        oldValue, referenceField)) {
                        return;
                    }
                }
                // 清空事件行参考字段存储值
                if (StringUtils.isEmpty(newValue)) {
                    // Nulling the value field fires the REFERENCE_FIELD_LINE_VAL case, which
                    // refreshes the dimension rows.
                    this.getModel().setValue(REFERENCE_FIELD_LINE_VAL, null);
                }
                break;
            case REFERENCE_FIELD_LINE_VAL:
                refreshReferenceFieldOfDim();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when deletion must be refused. It collects the value-set ids of the JSON's
     * fields and asks the DAO for an accounting rule that references any of them. A non-null
     * result is the text shown in the tip; then the old value is put back, which re-enters
     * propertyChanged with a non-empty value.
     */
    private boolean checkBeforeDelete(String fieldNumber, Object oldValue, String referenceField) {
        List<EvtReferenceFieldDto> fieldDtos =
            SerializationUtils.fromJsonStringToList(referenceField, EvtReferenceFieldDto.class);
        Set<String> ids = fieldDtos.stream()
            .map(t -> String.valueOf(t.getDynExtFldValSetId()))
            .collect(Collectors.toSet());
        // An empty id set skips the query and allows the deletion.
        if (!ids.isEmpty()) {
            // 检测参考字段是否已被核算规则引用
            String result = FahEventRuleCfgDAO.checkReferenceFieldIsReferenced(ids);
            if (result != null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "参考字段已被核算规则：%s 引用，不能删除。", "FahReferenceFieldEdit_8", "fi-ai-formplugin"), result));
                // 恢复字段值
                this.getModel().setValue(fieldNumber, oldValue);
                return true;
            }
        }
        return false;
    }

    /**
     * 刷新维度携带参考字段
     */
    private void refreshReferenceFieldOfDim() {
        if (Boolean.TRUE.toString().equals(getPageCache().get(REFERENCE_FIELD_INFO_IS_INIT))) {
            BaseMutableArrayMapStorage<Long,
                DynamicExtractFieldValueSetData> datas = getEventRuleModel().getDynamicExtractFieldCfgs();
            // With no configs cached, no row can point at a reference field.
            if (null == datas || datas.isEmpty()) {
                return;
            }
            // 事件规则下的所有参考字段
            List<EvtReferenceFieldDto> dataList = getEvtReferenceFieldDtos();
            Set<Long> referenceFields = dataList.stream().map(EvtReferenceFieldDto::getDynExtFldValSetId)
                .collect(Collectors.toSet());
            DynamicObjectCollection lineEntity = this.getModel().getEntryEntity(EVENT_RULE_LINE);
            for (DynamicObject line : lineEntity) {
                DynamicObjectCollection dimEntity = line.getDynamicObjectCollection(DIM_EXTRACT);
                for (DynamicObject row : dimEntity) {
                    DynamicExtractFieldValueSetData customvalue =
                        datas.get(row.getLong("sub_customvalueid"));
                    if (null != customvalue) {
                        DynamicExtractFieldValueSet valueSet = customvalue.getFieldValueSetList().get(0);
                        if (ExtractTypeEnum.REFERENCE_FIELD == valueSet.getGetValueType()) {
                            String textValue = valueSet.getTextValue();
                            if (StringUtils.isNotEmpty(textValue)) {
                                // The config's text value is compared with the value-set ids of
                                // the current fields. Example: text "55" with current ids {56}
                                // clears the row.
                                if (!referenceFields.contains(Long.parseLong(textValue))) {
                                    // Rows are changed directly, and the config itself stays in
                                    // the model.
                                    row.set("sub_customvalue", null);
                                    row.set("sub_customvalueid", null);
                                }
                            }
                        }
                    }
                }
            }
            this.getView().updateView(DIM_EXTRACT);
        }
    }

    /**
     * 业务维度组合同步到事件行
     *
     * @param isClear 是否删除已经存在的业务维度信息
     * @param index   需要同步的行索引
     * @param bizGimId 业务维度组合id
     */
    @SuppressWarnings("unchecked")
    private void updateBizGrpEntry(boolean isClear, int index, Long bizGimId) {
        DynamicObject eventLine =
            this.getModel().getEntryEntity(EVENT_RULE_LINE).get(index);
        // Each returned entry supplies one row's dimension type, flags, inner id and sequence.
        DynamicObject[] datas = FahEventRuleCfgDAO.getDimGrpEntry(bizGimId);
        if (datas != null && datas.length > 0) {
            IDataModel dataModel = this.getModel();
            DynamicObjectCollection bizdatas =
                eventLine.getDynamicObjectCollection(DIM_EXTRACT);
            if (isClear) {
                bizdatas.clear();
                // The collection is fetched again after clearing, and appends go to this
                // reference.
                bizdatas = eventLine.getDynamicObjectCollection(DIM_EXTRACT);
            }
            HashMap<Long, List<Long>> dimextractMap = new LinkedHashMap<>(1);
            if (getPageCache().get("dimextractMap") != null) {
                dimextractMap = (HashMap<Long, List<Long>>)SerializationUtils
                    .deSerializeFromBase64(getPageCache().get("dimextractMap"));
            }
            // The row type is taken from the model's dimension entry, and new rows are built with
            // it.
            DynamicObjectType entryType =
                this.getModel().getEntryEntity(DIM_EXTRACT).getDynamicObjectType();
            int i = 0;
            for (DynamicObject data : datas) {
                boolean isAdd = false;
                DynamicObject bizdata;
                if (bizdatas.size() > i && bizdatas.get(i) != null) {
                    bizdata = (DynamicObject)bizdatas.get(i);
                } else {
                    bizdata = new DynamicObject(entryType);
                    isAdd = true;
                }
                bizdata.set("sub_bizdim",
                    data.getDynamicObject("fbizdimtypeid"));
                bizdata.set("sub_syspreset", data.getString("fissysreserved"));
                bizdata.set("sub_enable", data.getBoolean("fisenabled"));
                bizdata.set("sub_required", data.getBoolean("fIsRequired"));
                bizdata.set("diminnerid", data.getLong("fDimInnerId"));
                bizdata.set("seq", data.getLong("fseq"));
                if (isAdd) {
                    bizdatas.add(bizdata);
                }
                ++i;
            }
            // A pending list exists only for lines rebuilt by the copy branch of afterBindData.
            Long lineTypeId = (Long)dataModel.getValue("entry_linetype_id", index);
            if (dimextractMap.get(lineTypeId) != null) {
                BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> valueSetDatas =
                    this.getEventRuleModel().getDynamicExtractFieldCfgs();
                List<Long> customValueIdList = dimextractMap.get(lineTypeId);
                int j = 0;
                // Ids are applied by position j, in the order the copy branch recorded them. Only
                // source-field and relation configs get a description here; other types get a null
                // description but keep their id.
                for (Long customValueId : customValueIdList) {
                    DynamicExtractFieldValueSetData customvalue =
                        valueSetDatas.get(customValueId);
                    if (customvalue != null) {
                        String customValueDesc = null;
                        DynamicExtractFieldValueSet valueSet =
                            customvalue.getFieldValueSetList().get(0);
                        if (ExtractTypeEnum.SOURCE_FIELD == valueSet.getGetValueType()) {
                            customValueDesc = FahAcctRuleUtils.getFieldLongName(
                                valueSet.getTextValue(),
                                EntityMetadataCache.getDataEntityType(
                                    (String)this.getModel().getValue("group_id")));
                        } else if (ExtractTypeEnum.RELATION == valueSet.getGetValueType()) {
                            customValueDesc = ExtractTypeEnum.RELATION.getDesc().loadKDString();
                        }
                        ((DynamicObject)bizdatas.get(j)).set("sub_customvalue",
                            customValueDesc);
                    }
                    ((DynamicObject)bizdatas.get(j)).set("sub_customvalueid", customValueId);
                    ++j;
                }
                // The entry is removed after use, so the ids are applied only once per line type.
                dimextractMap.remove(lineTypeId);
                getPageCache().put("dimextractMap",
                    SerializationUtils.serializeToBase64(dimextractMap));
            }
            this.getView().updateView(DIM_EXTRACT);
        }
    }

    /**
     * Custom parameter set by whoever opened the form when it is opened as a copy; null otherwise.
     */
    private Object getCopyPk() {
        return this.getView().getFormShowParameter().getCustomParam("copyPk");
    }

    /**
     * True only when the form was opened in edit status; view status counts as neither edit nor
     * new.
     */
    private boolean isEdit() {
        return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * True only when the form was opened in add-new status.
     */
    private boolean isNew() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus());
    }

    /**
     * 事件规则配置下启用和禁用按钮
     */
    public void itemClick(ItemClickEvent evt) {
        // Each action checks its permission on fah_evt_gen_rule and rejects a repeat of the
        // current state. "0" means disabled and "1" means enabled. Storage is switched first, then
        // the form field.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_disable":
                // 禁用事件规则
                if (!PermUtils.hasPermission(PermissonType.DISABLE.getPermId(), "fah_evt_gen_rule")) {
                    getView().showErrorNotification(ResManager.loadKDString(
                        "当前用户没有禁用权限。", "FahEventGenRuleList_16", "fi-ai-formplugin"));
                    return;
                }
                if ("0".equals((String)this.getModel().getValue("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "已禁用的规则不能再次禁用。", "FahEventRulePlugin_7", "fi-ai-formplugin"));
                    return;
                }
                // Storage is updated for this one rule id immediately, without a save.
                FahEventRuleCfgDAO.switchEnable(
                    Collections.singletonList(this.getModelId()), "0");
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("禁用成功。", "FahEventRulePlugin_8", "fi-ai-formplugin"));
                this.getModel().setValue("enable", "0");
                break;
            case "bar_enable":
                // 启用事件规则
                if (!PermUtils.hasPermission(PermissonType.ENABLE.getPermId(), "fah_evt_gen_rule")) {
                    getView().showErrorNotification(ResManager.loadKDString(
                        "当前用户没有启用权限。", "FahEventGenRuleList_17", "fi-ai-formplugin"));
                    return;
                }
                if ("1".equals((String)this.getModel().getValue("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                        "已启用的规则不能再次启用。", "FahEventRulePlugin_9", "fi-ai-formplugin"));
                    return;
                }
                FahEventRuleCfgDAO.switchEnable(
                    Collections.singletonList(this.getModelId()), "1");
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("启用成功。", "FahEventRulePlugin_10", "fi-ai-formplugin"));
                this.getModel().setValue("enable", "1");
                break;
            default:
                break;
        }
    }

    /**
     * The orgquery operation opens a single-select organization picker, whose result returns
     * through closedCallBack as "sub_orgquery".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("orgquery".equals(args.getOperateKey())) {
            this.showOrgTreeForm();
        }
    }

    /**
     * Opens the organization tree list of bos_org as a 960×580 modal lookup with permission
     * filtering on.
     */
    private void showOrgTreeForm() {
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_org");
        para.setShowTitle(false);
        para.setFormId("bos_orgtreelistf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(false);
        para.setCloseCallBack(new CloseCallBack(this, "sub_orgquery"));
        this.getView().showForm(para);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (("sub_customvalue".equals(((Control)evt.getSource()).getKey())
            || REFERENCE_FIELD_LINE.equals(((Control)evt.getSource()).getKey()))
            && StringUtils.isEmpty(this.getModel().getValue("entry_amount"))) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先配置事件行上面的金额。",
                    "FahEventRulePlugin_14", "fi-ai-formplugin"));
            evt.setCancel(true);
        }
    }

    /**
     * Opens the child form matching the clicked field. Each form returns through closedCallBack
     * with the same key as its action id. A source bill must be chosen first.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        String key = ctlSource.getKey();
        DynamicObject sourcebillObj = (DynamicObject)this.getModel().getValue("group");
        if (sourcebillObj == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择来源单据。", "FahEventRulePlugin_4", "fi-ai-formplugin"));
            return;
        }
        String sourceBill = sourcebillObj.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
        String entryNumber = (String)this.getModel().getValue("sourceentry");
        switch (key) {
            case "entry_amount":
                // When the source entry is the main entity itself, the entry number is nulled,
                // which leaves header fields to the amount form.
                EntityType entityType = (EntityType)mainEntityType.getAllEntities().get(entryNumber);
                if (entityType instanceof MainEntityType) {
                    entryNumber = null;
                }
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getModelId(), this,
                    "fah_evt_gen_rule", "entry_amount", sourceBill, entryNumber, this.getDynamicExtractFieldCfg(
                        "entry_amountid", EventEntryEnum.LINE, (String)this.getModel().getValue("entry_amount")));
                break;
            case "entry_currency":
                // The currency form is scoped to the entry of the line's current amount config.
                entryNumber = FahEventRuleUtils.getAmountEntryNum(
                    (String)this.getModel().getValue("group_id"),
                    this.getDynamicExtractFieldCfg("entry_amountid", EventEntryEnum.LINE,
                        (String)this.getModel().getValue("entry_amount")));
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getModelId(), this,
                    "fah_evt_gen_rule", "entry_currency", sourceBill, entryNumber,
                    this.getDynamicExtractFieldCfg("entry_currencyid", EventEntryEnum.LINE,
                        (String)this.getModel().getValue("entry_currency")));
                break;
            // The value tree is built from the dimension's data type. Type "1" uses the value
            // source id, type "2" uses the assistant type id, and "3" or any other type passes no
            // base property.
            case "sub_customvalue":
                entryNumber = this.getEntryNumberOfAmount(sourceBill, entryNumber);
                DynamicObject asstActType = (DynamicObject)this.getModel().getValue("sub_bizdim");
                String valueType = asstActType.getString("datatype");
                String basePropNumber = null;
                switch (valueType) {
                    case "1":
                        basePropNumber = asstActType.getString("valuesource.id");
                        break;
                    case "2":
                        basePropNumber = asstActType.getString("assistanttype.id");
                        break;
                    case "3":
                    default:
                        break;
                }
                Map<String, Object> param =
                    ExtractFieldUtils.buildTreeParam(basePropNumber, asstActType.getString("datatype"),
                        "fah_evt_gen_rule", "sub_customvalue", sourceBill, entryNumber);
                // The tree parameters are set on this form's own show parameter before the child
                // form opens.
                this.getView().getFormShowParameter()
                    .setCustomParam("param", JSON.toJSONString(param));
                String relation = (String)this.getModel().getValue(RELATION);
                // 当携带关联关系时将取值关系中的关联关系标识传递到下级页面
                if (StringUtils.isNotEmpty(relation)) {
                    this.getView().getFormShowParameter()
                        .setCustomParam("function_ext", SerializationUtils.serializeToBase64(
                            Collections.singletonList(ExtractModeEnum.RELATION)));
                } else {
                    this.getView().getFormShowParameter().getCustomParams().remove("function_ext");
                }
                // 获取事件规则级别和事件行级别的参考字段
                String referenceField = getPageCache().get(REFERENCE_FIELD_CACHE);
                List<EvtReferenceFieldDto> dataList = new ArrayList<>(16);
                if (StringUtils.isNotEmpty(referenceField)) {
                    dataList.addAll(
                        SerializationUtils.fromJsonStringToList(referenceField, EvtReferenceFieldDto.class));
                }
                String lineVal = (String)this.getModel().getValue(REFERENCE_FIELD_LINE_VAL);
                if (StringUtils.isNotEmpty(lineVal)) {
                    List<EvtReferenceFieldDto> fieldDtos =
                        SerializationUtils.fromJsonStringToList(lineVal, EvtReferenceFieldDto.class);
                    // These casts expect the current line to have an id and a line type once its
                    // reference field JSON is present.
                    long evtLineId = (Long)this.getModel().getValue(EVENT_RULE_LINE + ".id");
                    long evtLineTypeId = (Long)this.getModel().getValue("entry_linetype_id");
                    for (EvtReferenceFieldDto fieldDto : fieldDtos) {
                        fieldDto.setEvtLineId(evtLineId);
                        fieldDto.setEvtLineTypeId(evtLineTypeId);
                    }
                    dataList.addAll(fieldDtos);
                }
                Map<String, Object> dynParam = new HashMap<>(2);
                if (!dataList.isEmpty()) {
                    dynParam.put("EVT_RULE_REFERENCE_FIELD_DATA",
                        SerializationUtils.toJsonString(dataList));
                }
                DynamicObject lineType = (DynamicObject)this.getModel().getValue("entry_linetype");
                if (null != lineType) {
                    dynParam.put("EVT_RULE_LINE_NAME", lineType.getString("name"));
                }
                this.getView().getFormShowParameter()
                    .setCustomParam("dyn_param", SerializationUtils.serializeToBase64(dynParam));
                EventRuleUtils.showDynamicExtractFieldForm(this.getView(), this.getModelId(), this,
                    "fah_evt_gen_rule", "sub_customvalue", sourceBill, entryNumber,
                    this.getDynamicExtractFieldCfg("sub_customvalueid", EventEntryEnum.DIM,
                        (String)this.getModel().getValue("sub_customvalue")));
                break;
            case RELATION:
                this.showRelationForm(sourceBill);
                break;
            case REFERENCE_FIELD:
                // The rule-level reference field needs a source entry to pick fields from.
                if (StringUtils.isEmpty(entryNumber)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择来源单据体。", "FahEventRulePlugin_23", "fi-ai-formplugin"));
                    return;
                }
                showReferenceFieldForm(sourceBill, entryNumber, REFERENCE_FIELD);
                break;
            case REFERENCE_FIELD_LINE:
                entryNumber = this.getEntryNumberOfAmount(sourceBill, entryNumber);
                showReferenceFieldForm(sourceBill, entryNumber, REFERENCE_FIELD_LINE);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the name of the entity that holds the line's amount field. When the line has no
     * amount config, it returns the entry number passed in.
     */
    private String getEntryNumberOfAmount(String sourceBill, String entryNumber) {
        Long amountid = (Long)this.getModel().getValue("entry_amountid");
        BaseMutableArrayMapStorage<Long, DynamicExtractFieldValueSetData> datas =
            this.getEventRuleModel().getDynamicExtractFieldCfgs();
        DynamicExtractFieldValueSetData data = datas.get(amountid);
        if (data != null) {
            String textValue =
                data.getFieldValueSetList().get(0).getTextValue();
            IDataEntityType dataEntityType =
                EventRuleUtils.getFieldEntityTypeByField(sourceBill, textValue);
            // The name comes from the entity type that owns the amount config's field path.
            entryNumber = dataEntityType.getName();
        }
        return entryNumber;
    }

    /**
     * 初始化业务日期码表
     */
    private void initDateComboItems() {
        String sourcebill = ((DynamicObject)this.getModel().getValue("group")).getString("number");
        if (StringUtils.isEmpty(sourcebill)) {
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourcebill);
        String srcDateField = FahRegBillDao.querySrcDate(sourcebill);
        // The booked date is filled only when the registered field is a date-time property of the
        // source bill.
        if (!srcDateField.isEmpty()) {
            IDataEntityProperty datePrt =
                mainEntityType.getAllFields().get(srcDateField);
            List<ComboItem> bizItems = new LinkedList<>();
            if (datePrt instanceof DateTimeProp) {
                ComboItem comboItem = new ComboItem();
                // The caption and value are each prefixed with the parent path, so fields of the
                // same name in different entities stay distinct.
                StringBuilder caption = new StringBuilder();
                EventRuleUtils.generateParentCaption(caption, datePrt.getParent());
                String displayName = datePrt.getDisplayName().toString();
                caption.append(displayName == null ? "" : displayName);
                comboItem.setCaption(new LocaleString(caption.toString()));
                StringBuilder value = new StringBuilder();
                EventRuleUtils.generateParentValue(value, datePrt.getParent());
                comboItem.setValue(value + datePrt.getName());
                bizItems.add(comboItem);
            }
            if (!bizItems.isEmpty()) {
                ComboEdit comboEdit2 = (ComboEdit)this.getView().getControl(BOOKED_DATE);
                comboEdit2.setComboItems(bizItems);
                // Selecting the only item sets the booked date every time the combos are filled.
                this.getModel().setValue(BOOKED_DATE, bizItems.get(0).getValue());
            }
        }
        List<ComboItem> items = new LinkedList<ComboItem>();
        String sourceEntry = (String)this.getModel().getValue("sourceentry");
        if (StringUtils.isNotEmpty(sourceEntry)) {
            List<IDataEntityProperty> properties = new LinkedList<>();
            this.getALLSelfAndParentFileds(properties,
                (EntityType)mainEntityType.getAllEntities().get(sourceEntry));
            for (IDataEntityProperty property : properties) {
                if (property instanceof DateTimeProp) {
                    ComboItem comboItem = new ComboItem();
                    StringBuilder caption = new StringBuilder();
                    EventRuleUtils.generateParentCaption(caption, property.getParent());
                    String displayName = property.getDisplayName().toString();
                    caption.append(displayName == null ? "" : displayName);
                    comboItem.setCaption(new LocaleString(caption.toString()));
                    StringBuilder value = new StringBuilder();
                    EventRuleUtils.generateParentValue(value, property.getParent());
                    comboItem.setValue(value + property.getName());
                    items.add(comboItem);
                }
            }
            ComboEdit comboEdit1 = (ComboEdit)this.getView().getControl(BIZ_DATE);
            comboEdit1.setComboItems(items);
        }
    }

    /**
     * 初始化组织码表
     */
    private void initBizOrgComboItems(boolean isInit) {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String sourcebill = ((DynamicObject)this.getModel().getValue("group")).getString("number");
        String sourceEntry = (String)this.getModel().getValue("sourceentry");
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl("bizorg");
        if (StringUtils.isNotEmpty(sourcebill) && StringUtils.isNotEmpty(sourceEntry)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourcebill);
            List<IDataEntityProperty> properties = new LinkedList<>();
            this.getALLSelfAndParentFileds(properties,
                (EntityType)mainEntityType.getAllEntities().get(sourceEntry));
            for (IDataEntityProperty property : properties) {
                if (!(property instanceof OrgProp) && !this.isOrgBaseProp(property)) {
                    continue;
                }
                ComboItem comboItem = new ComboItem();
                StringBuilder caption = new StringBuilder();
                EventRuleUtils.generateParentCaption(caption, property.getParent());
                comboItem.setCaption(
                    new LocaleString(caption + property.getDisplayName().toString()));
                StringBuilder value = new StringBuilder();
                EventRuleUtils.generateParentValue(value, property.getParent());
                comboItem.setValue(value + property.getName());
                items.add(comboItem);
            }
            comboEdit.setComboItems(items);
            if (!isInit && items.size() > 0) {
                this.getModel().setValue("bizorg", items.get(0).getValue());
            }
        } else {
            comboEdit.setComboItems(null);
        }
    }

    /**
     * Collects the fields of the entity and of each parent up to the main entity; the entity's own
     * fields come first.
     */
    private void getALLSelfAndParentFileds(List<IDataEntityProperty> properties,
        EntityType entityType) {
        properties.addAll(entityType.getFields().values());
        if (entityType.getParent() != null) {
            this.getALLSelfAndParentFileds(properties, (EntityType)entityType.getParent());
        }
    }

    /**
     * 初始化来源凭证分录单据体
     */
    private void initSourceEntryComboItems() {
        List<ComboItem> items = new ArrayList<ComboItem>();
        String sourcebill = ((DynamicObject)this.getModel().getValue("group")).getString("number");
        ComboEdit comboEdit = (ComboEdit)this.getView().getControl("sourceentry");
        if (StringUtils.isNotEmpty(sourcebill)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourcebill);
            for (EntityType entityType : mainEntityType.getAllEntities().values()) {
                if (!(entityType instanceof LinkEntryType)
                    && StringUtils.isNotEmpty(entityType.getAlias())) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(entityType.getDisplayName().toString()));
                    comboItem.setValue(entityType.getName());
                    items.add(comboItem);
                }
            }
            comboEdit.setComboItems(items);
        } else {
            comboEdit.setComboItems(null);
        }
    }

    /**
     * Base entity ids are compared without regard to case.
     */
    private boolean isOrgBaseProp(IDataEntityProperty property) {
        return property instanceof BasedataProp
            && ("bos_org".equalsIgnoreCase(((BasedataProp)property).getBaseEntityId())
                || "bos_adminorg".equalsIgnoreCase(((BasedataProp)property).getBaseEntityId()));
    }

    /**
     * 获取动态取值字段配置信息
     */
    @SuppressWarnings("unchecked")
    private DynamicExtractFieldValueSetData getDynamicExtractFieldCfg(String fieldId,
        EventEntryEnum entryType, String showName) {
        Object value = this.getModel().getValue(fieldId, this.getSelectedRow(entryType.getNumber()));
        if (value == null || Long.parseLong(value.toString()) == 0L) {
            return null;
        }
        DynamicExtractFieldValueSetData model =
            this.getEventRuleModel().getDynamicExtractFieldCfgs().get(ObjectConverterFactory.getLong(value));
        if (model != null) {
            model.getFieldValueSetList().get(0).setShowName(showName);
            return model;
        }
        return null;
    }

    /**
     * Returns the first selected row of the grid keyed by the given entry number.
     */
    private int getSelectedRow(String s) {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(s);
        return entryGrid.getSelectRows()[0];
    }

    /**
     * The dialog gets the selected organization's id, number and name with two group names, the
     * line's dimension rows, the bizdim id and this form's status value.
     */
    private void showCustomerSetting(Object[] selectOrg) {
        DynamicObjectCollection entryCollection =
            this.getModel().getEntryEntity(DIM_EXTRACT);
        FormShowParameter parameter =
            FahEventRuleUtils.genCustomFormParam(selectOrg, entryCollection,
                (Long)this.getModel().getValue("bizdim_id"),
                this.getView().getFormShowParameter().getStatus().getValue());
        this.getView().showForm(parameter);
    }

    /**
     * 子页面关闭回调
     *
     * @param event closed call back event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // Reference field forms return a JSON list. null return data means the dialog was
        // cancelled and changes nothing. An empty string or an empty list gives a null display and
        // clears the stored JSON.
        if (REFERENCE_FIELD.equals(key) || REFERENCE_FIELD_LINE.equals(key)) {
            if (null != event.getReturnData()) {
                String returnData = (String)event.getReturnData();
                String display = null;
                if (StringUtils.isNotEmpty(returnData)) {
                    List<EvtReferenceFieldDto> dataList = SerializationUtils.fromJsonStringToList(returnData,
                        EvtReferenceFieldDto.class);
                    display = getReferenceFieldDisplay(dataList);
                }
                if (null == display) {
                    returnData = null;
                }
                // The JSON is stored before the display field is set, so the handler fired by
                // setting the display already sees the new JSON.
                if (REFERENCE_FIELD.equals(key)) {
                    getPageCache().put(REFERENCE_FIELD_CACHE, returnData);
                } else {
                    this.getModel().setValue(REFERENCE_FIELD_LINE_VAL, returnData);
                }
                this.getModel().setValue(key, display);
            }
            return;
        }
        if (RELATION.equals(key) && null != event.getReturnData()) {
            this.setRelation((String)event.getReturnData());
            return;
        }
        // The first selected organization is checked for group names under the line's combination.
        // An empty first name shows a tip instead of opening the settings form.
        if ("sub_orgquery".equals(key)) {
            if (event.getReturnData() != null) {
                ListSelectedRow row = ((ListSelectedRowCollection)event.getReturnData()).get(0);
                DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("bizdim");
                if (null == dynamicObject) {
                    return;
                }
                String[] groupNames = ((FahBizDimComDao)DaoFactory.getInstance(FahBizDimComDao.class))
                    .getGroupName((Long)row.getPrimaryKeyValue(), dynamicObject.getLong("id"));
                if (null == groupNames || StringUtils.isEmpty(groupNames[0])) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("该组织没有个性化数据。", "FahEventRulePlugin_89", "fi-ai-formplugin"));
                    return;
                }
                this.showCustomerSetting(new Object[] {row.getPrimaryKeyValue(),
                    row.getNumber(), row.getName(), groupNames[0], groupNames[1]});
            }
            return;
        }
        // Every remaining action id is a dynamic value form, which returns a map. "dynFldVal"
        // holds the Base64 config and "dynFldDesc" holds its display text.
        Map<String, String> returnData = (Map<String, String>)event.getReturnData();
        if (returnData == null) {
            return;
        }
        // 取值字段配置数据
        DynamicExtractFieldValueSetData data =
            this.getReturnData(returnData.get("dynFldVal"));
        if (data == null) {
            return;
        }
        Long branchId = data.getBranchId();
        IDataModel model = this.getModel();
        switch (key) {
            // After the amount is stored, a header-level amount field (a path without ".") that is
            // an AmountProp also gets a currency config, built for its control property. When the
            // config cannot be built, the handler returns and the current currency stays.
            case "entry_amount":
                model.setValue("entry_amount", returnData.get("dynFldDesc"));
                model.setValue("entry_amountid", branchId);
                this.cacheDynamicExtractFieldCfg(data);
                // 如果是金额，则赋值对应币种
                String amoutField = data.getFieldValueSetList().get(0).getTextValue();
                if (StringUtils.isNotEmpty(amoutField)) {
                    MainEntityType mainEntityType =
                        EntityMetadataCache.getDataEntityType((String)this.getModel().getValue("group_id"));
                    // A dotted path points into an entry and is not looked up here, so the
                    // currency is left as it was.
                    if (!amoutField.contains(".")) {
                        IDataEntityProperty property = mainEntityType.findProperty(amoutField);
                        if (property instanceof AmountProp) {
                            String currencyNumber = ((AmountProp)property).getControlPropName();
                            if (!StringUtils.isEmpty(currencyNumber)) {
                                DynamicExtractFieldValueSetData currencyCfg =
                                    FahAcctRuleUtils.getFieldValueCfg(mainEntityType,
                                        currencyNumber, this.getModelId(),
                                        ExtractTypeEnum.SOURCE_FIELD, "", "fah_evt_gen_rule",
                                        "entry_currency");
                                if (currencyCfg == null) {
                                    return;
                                }
                                model.setValue("entry_currency", currencyCfg.getFieldValueSetList()
                                    .get(0).getShowName());
                                model.setValue("entry_currencyid", currencyCfg.getBranchId());
                                this.cacheDynamicExtractFieldCfg(currencyCfg);
                            } else {
                                model.setValue("entry_currency", null);
                                model.setValue("entry_currencyid", null);
                                this.getView()
                                    .showErrorNotification(
                                        ResManager.loadKDString(
                                            "根据金额字段找不到币种字段，请联系管理员。",
                                            "FahEventRulePlugin_16", "fi-ai-formplugin"));
                            }
                        }
                    }
                }
                break;
            case "entry_currency":
                model.setValue("entry_currency", returnData.get("dynFldDesc"));
                model.setValue("entry_currencyid", branchId);
                this.cacheDynamicExtractFieldCfg(data);
                break;
            case "sub_customvalue":
                model.setValue("sub_customvalue", returnData.get("dynFldDesc"));
                model.setValue("sub_customvalueid", branchId);
                this.cacheDynamicExtractFieldCfg(data);
                break;
            default:
                break;
        }
    }

    /**
     * 获取参考字段展示值
     * @param dataList 参考字段DTO集合
     * @return display value
     */
    private static String getReferenceFieldDisplay(List<EvtReferenceFieldDto> dataList) {
        if (null != dataList && !dataList.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (EvtReferenceFieldDto referenceFieldDto : dataList) {
                if (builder.length() > 0) {
                    builder.append("；");
                }
                builder.append(referenceFieldDto.getFieldName());
            }
            return builder.length() > 100 ? builder.substring(0, 97) + "..." : builder.toString();
        }
        return null;
    }

    /**
     * 缓存取值字段配置数据
     *
     * @param data 值
     */
    private void cacheDynamicExtractFieldCfg(DynamicExtractFieldValueSetData data) {
        EventRuleModelCfg model = this.getEventRuleModel();
        model.getDynamicExtractFieldCfgs().add(data);
        this.cacheEventRuleModel(model);
    }

    private void cacheEventRuleModel(EventRuleModelCfg model) {
        this.getPageCache().put(EVENT_RULE_MODEL,
            SerializationUtils.serializeToBase64(model));
    }

    /**
     * Creates and caches an empty model when none is cached. Each call returns a new deserialized
     * instance, so callers that change it must pass it back to cacheEventRuleModel.
     */
    private EventRuleModelCfg getEventRuleModel() {
        String modelStr = this.getPageCache().get(EVENT_RULE_MODEL);
        if (StringUtils.isEmpty(modelStr)) {
            EventRuleModelCfg model = new EventRuleModelCfg();
            this.cacheEventRuleModel(model);
            return model;
        }
        return (EventRuleModelCfg)SerializationUtils.deSerializeFromBase64(modelStr);
    }

    /**
     * An empty string yields null, and callers then leave the form unchanged.
     */
    private DynamicExtractFieldValueSetData getReturnData(String returnData) {
        if (StringUtils.isEmpty(returnData)) {
            return null;
        }
        return (DynamicExtractFieldValueSetData)SerializationUtils
            .deSerializeFromBase64(returnData);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
    }

    /**
     * Returns the rule id from the model; casting an empty id yields null.
     */
    private Long getModelId() {
        return (Long)this.getModel().getValue("id");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String keyName = ((FormOperate)args.getSource()).getOperateKey();
        if ("save".equals(keyName)) {
            LicenseUtil.checkFahLicenseWithTips(this.getView());
            if (!this.validateCanSave()) {
                args.setCancel(true);
                return;
            }
            EventRuleModelCfg eventRuleModel = this.getEventRuleModel();
            List<DynamicExtractFieldValueSetData> saveList = new LinkedList<>();
            DynamicExtractFieldValueSetData[] values =
                eventRuleModel.getDynamicExtractFieldCfgs().getValues();
            // The stored configs are deleted and re-inserted only when the cache holds at least
            // one config; with none cached, the delete is skipped too.
            if (values != null && values.length > 0) {
                saveList.addAll(Arrays.asList(values));
                FahEventRuleCfgDAO.deleteDynExtFieldValueSet(this.getModelId());
                ExtractFieldUtils.saveExtractFieldValueSet(saveList);
            }
            // 保存参考字段配置
            saveReferenceField();
        }
    }

    /**
     * 保存参考字段数据
     */
    private void saveReferenceField() {
        List<EvtReferenceFieldDto> dataList = getEvtReferenceFieldDtos();
        FahEventRuleDao.saveEvtReferenceFieldData(getModelId(), dataList);
    }

    /**
     * Builds the full reference field list from the rule-level JSON in the page cache and each
     * line's JSON field. Line entries are stamped with the row id and line type id.
     */
    private List<EvtReferenceFieldDto> getEvtReferenceFieldDtos() {
        String referenceField = getPageCache().get(REFERENCE_FIELD_CACHE);
        List<EvtReferenceFieldDto> dataList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(referenceField)) {
            dataList.addAll(SerializationUtils.fromJsonStringToList(referenceField, EvtReferenceFieldDto.class));
        }
        DynamicObjectCollection evtRuleLine = this.getModel().getEntryEntity(EVENT_RULE_LINE);
        for (DynamicObject line : evtRuleLine) {
            String lineVal = (String)line.get(REFERENCE_FIELD_LINE_VAL);
            if (StringUtils.isNotEmpty(lineVal)) {
                long evtLineId = line.getLong("id");
                List<EvtReferenceFieldDto> fieldDtos =
                    SerializationUtils.fromJsonStringToList(lineVal, EvtReferenceFieldDto.class);
                long evtLineTypeId = line.getLong("entry_linetype.id");
                for (EvtReferenceFieldDto fieldDto : fieldDtos) {
                    fieldDto.setEvtLineId(evtLineId);
                    fieldDto.setEvtLineTypeId(evtLineTypeId);
                }
                dataList.addAll(fieldDtos);
            }
        }
        return dataList;
    }

    /**
     * 保存前校验
     *
     */
    private boolean validateCanSave() {
        // 1.取值字段必填
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EVENT_RULE_LINE);
        // Keys are line numbers, and values are the dimension row numbers that lack a custom
        // value.
        Map<Integer, LinkedHashSet<String>> messageMap =
            FahEventRuleUtils.getErrorMsg(entryEntity, this.isEdit());
        if (!messageMap.isEmpty()) {
            StringBuilder message = new StringBuilder();
            for (Map.Entry<Integer, LinkedHashSet<String>> entry : messageMap.entrySet()) {
                message.append(String.format(
                    ResManager.loadKDString(
                        "事件行类型配置第%1$s行，业务维度取值第【%2$s】行下存在启用字段没有填写自定义取值，请填写。",
                        "FahEventRulePlugin_13", "fi-ai-formplugin"),
                    entry.getKey(), String.join(",", entry.getValue())))
                    .append("\n");
            }
            getView().showErrorNotification(message.toString());
            return false;
        }
        // 2.关联携带校验
        DynamicObjectCollection lineEntry = this.getModel().getEntryEntity(EVENT_RULE_LINE);
        Set<Long> eventLineTypeIds = new HashSet<>(10);
        Set<Long> eventRuleIds = new HashSet<>(10);
        for (DynamicObject line : lineEntry) {
            DynamicObjectCollection relationSubEntry = line.getDynamicObjectCollection(RELATION_ENTITY);
            if (!relationSubEntry.isEmpty()) {
                eventLineTypeIds.add(line.getLong("entry_linetype.id"));
                for (DynamicObject relation : relationSubEntry) {
                    DynamicObject evtRuleRel = relation.getDynamicObject("evtrule_rel");
                    if (null != evtRuleRel) {
                        eventRuleIds.add(evtRuleRel.getLong("id"));
                    }
                }
            }
        }
        if (!eventRuleIds.isEmpty()) {
            // 校验当前事件行类型是否已被其他事件规则设置为关联携带
            QFilter qFilter = new QFilter(
                "evtrule_line.relationentity.evtrule_rel", "=", this.getModelId()).and(
                new QFilter("evtrule_line.entry_linetype", "in", eventLineTypeIds));
            DynamicObjectCollection rulesRelationCurrentRule =
                QueryServiceHelper.query("fah_evt_gen_rule",
                    "number,name,evtrule_line.entry_linetype.number" + ","
                        + "evtrule_line.entry_linetype.name",
                    qFilter.toArray());
            if (!rulesRelationCurrentRule.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                for (DynamicObject rule : rulesRelationCurrentRule) {
                    msg.append(String.format(ResManager.loadKDString(
                        "事件行类型【%1$s，%2$s】已被事件规则【%3$s，%4$s】设置为关联关系携带，不允许再关联其他事件规则。",
                        "FahEventRulePlugin_26", "fi-ai-formplugin"),
                        rule.getString("evtrule_line.entry_linetype.number"),
                        rule.getString("evtrule_line.entry_linetype.name"),
                        rule.getString("number"), rule.getString("name")));
                    msg.append("\r\n");
                }
                this.getView().showErrorNotification(msg.toString());
                return false;
            }
            // 其他事件规则设置了关联关系携带，不允许再关联事件行类型
            QFilter qFilter1 = new QFilter("id", "in", eventRuleIds).and(new QFilter(
                "evtrule_line.entry_linetype", "in", eventLineTypeIds))
                    .and(new QFilter("evtrule_line.relation", "!=", ' '));
            DynamicObjectCollection rules = QueryServiceHelper.query("fah_evt_gen_rule",
                "number,name,evtrule_line.entry_linetype.number,"
                    + "evtrule_line.entry_linetype.name",
                qFilter1.toArray(), "evtrule_line.seq");
            if (!rules.isEmpty()) {
                StringBuilder msg = new StringBuilder();
                for (DynamicObject rule : rules) {
                    msg.append(String.format(ResManager.loadKDString(
                        "事件规则【%1$s，%2$s】的事件行【%3$s，%4$s】取值同样为关联关系携带，不允许再被关联。",
                        "FahEventRulePlugin_27", "fi-ai-formplugin"),
                        rule.getString("number"), rule.getString("name"),
                        rule.getString("evtrule_line.entry_linetype.number"),
                        rule.getString("evtrule_line.entry_linetype.name")));
                    msg.append("\r\n");
                }
                this.getView().showErrorNotification(msg.toString());
                return false;
            }
            // 校验是否存在相互引用
            QFilter qFilter2 = new QFilter(
                "evtrule_line.relationentity.evtrule_rel", "=", this.getModelId())
                    .and(new QFilter("id", "in", eventRuleIds));
            DynamicObject rule = QueryServiceHelper.queryOne("fah_evt_gen_rule",
                "id,number,name", qFilter2.toArray());
            if (null != rule) {
                OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("name");
                String number = (String)this.getModel().getValue("number");
                this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString(
                        "事件规则【%1$s，%2$s】已设置从事件规则【%3$s，%4$s】关联携带科目，不允许再设置从事件规则【%3$s，%4$s】获取事件规则【%1$s，%2$s】的科目。",
                        "FahEventRulePlugin_24", "fi-ai-formplugin"),
                    rule.getString("number"), rule.getString("name"), number,
                    name.getLocaleValue()));
                return false;
            }
        }
        return true;
    }

    /**
     * true shows the dimension row buttons and hides the account row buttons; false does the
     * reverse.
     */
    private void setTabVisible(boolean isTabDimPageap) {
        if (isTabDimPageap) {
            this.getView().setVisible(false, "add_acctrow", "delete_acctrow");
            this.getView().setVisible(true, "add_dimrow", "delete_dimrow");
        } else {
            this.getView().setVisible(true, "add_acctrow", "delete_acctrow");
            this.getView().setVisible(false, "add_dimrow", "delete_dimrow");
        }
    }

    /**
     * Opens the reference field picker. It passes the current JSON as "data", from the page cache
     * for the rule level or from the row field for the line level. The result returns through
     * closedCallBack under the same action id. The line level also requires an amount config.
     */
    private void showReferenceFieldForm(String sourceBill, String entryNumber, String actionId) {
        if (null == sourceBill) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择来源单据。", "FahEventRulePlugin_4", "fi-ai-formplugin"));
            return;
        }
        if (REFERENCE_FIELD_LINE.equals(actionId)) {
            Long amountId = (Long)this.getModel().getValue("entry_amountid");
            if (null == amountId || 0L == amountId) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择金额（原币）取值。", "FahEventRulePlugin_6", "fi-ai-formplugin"));
                return;
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_reference_field");
        parameter.setCustomParam("sourceBill", sourceBill);
        parameter.setCustomParam("entryNumber", entryNumber);
        if (REFERENCE_FIELD.equals(actionId)) {
            parameter.setCustomParam("data", getPageCache().get(REFERENCE_FIELD_CACHE));
        }
        if (REFERENCE_FIELD_LINE.equals(actionId)) {
            parameter.setCustomParam("data", this.getModel().getValue(REFERENCE_FIELD_LINE_VAL));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the relation setting form for the current line. The line type must allow carrying
     * accounts, must not already be taken as relation carry from this rule, and must have an
     * amount. The existing relation rows are passed as JSON and the result returns as "relation".
     */
    private void showRelationForm(String sourceBill) {
        DynamicObject lineType = (DynamicObject)this.getModel().getValue("entry_linetype");
        if (null == lineType) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "请选择事件行类型。", "FahEventRulePlugin_15", "fi-ai-formplugin"));
            return;
        }
        // 判断当前事件行类型是否允许携带科目
        if (!Boolean.TRUE.equals(lineType.getBoolean("allow_forwardacct"))) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "只允许开启【关联携带科目】参数的事件行类型设置关联关系。",
                "FahEventRulePlugin_17", "fi-ai-formplugin"));
            return;
        }
        // 判断事件行类型是否已被其他事件规则设置为关联携带
        QFilter qFilter = new QFilter(
            "evtrule_line.relationentity.evtrule_rel", "=", this.getModelId())
                .and(new QFilter("evtrule_line.entry_linetype", "=", lineType.getLong("id")));
        DynamicObject rule =
            QueryServiceHelper.queryOne("fah_evt_gen_rule", "id,number,name", qFilter.toArray());
        if (null != rule) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                "该事件行类型已被事件规则【%1$s，%2$s】设置为关联关系携带，不允许再关联其他事件规则。",
                "FahEventRulePlugin_25", "fi-ai-formplugin"),
                rule.getString("number"), rule.getString("name")));
            return;
        }
        Long amountId = (Long)this.getModel().getValue("entry_amountid");
        if (null == amountId || 0L == amountId) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "请选择金额（原币）取值。", "FahEventRulePlugin_6", "fi-ai-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fah_evt_relationset");
        parameter.setCustomParam("sourcebill", sourceBill);
        parameter.setCustomParam("linetype", lineType.getLong("id"));
        parameter.setCustomParam("evtruleId", this.getModelId());
        DynamicExtractFieldValueSetData amount =
            (DynamicExtractFieldValueSetData)this.getEventRuleModel()
                .getDynamicExtractFieldCfgs().get(amountId);
        // An exception while reading the amount's source field path is rethrown as a
        // KDBizException.
        try {
            if (null != amount) {
                parameter.setCustomParam("sourcefield",
                    amount.getFieldValueSetList().get(0).getTextValue());
            }
        } catch (Exception e) {
            throw new KDBizException("entry_amountid is null");
        }
        DynamicObjectCollection relationSubEntry =
            this.getModel().getEntryEntity(RELATION_ENTITY);
        if (null != relationSubEntry && !relationSubEntry.isEmpty()) {
            List<EvtRuleRelationDetailsDto> dataList =
                FahEventRuleUtils.getEvtRuleRelaDataList(relationSubEntry, lineType.getLong("id"));
            parameter.setCustomParam("data", JSON.toJSONString(dataList));
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "relation"));
        this.getView().showForm(parameter);
    }

    /**
     * Rebuilds the relation rows from the returned list and writes a summary to the relation
     * field. Each related rule adds "number，name；" and the final "；" is dropped. The text is
     * capped at 255 characters, keeping 252 plus "...". A non-zero sub-entry id is kept on the new
     * row.
     */
    private void setRelation(String returnData) {
        this.getModel().deleteEntryData(RELATION_ENTITY);
        List<EvtRuleRelationDetailsDto> dataList = SerializationUtils.fromJsonStringToList(returnData,
            EvtRuleRelationDetailsDto.class);
        if (null != dataList) {
            StringBuilder desc = new StringBuilder();
            for (EvtRuleRelationDetailsDto dto : dataList) {
                int entryRow = this.getModel().createNewEntryRow(RELATION_ENTITY);
                this.getModel().setValue("evtrule_rel", dto.getEventRule(), entryRow);
                this.getModel().setValue("billtype_rel", dto.getBillType(), entryRow);
                this.getModel().setValue("relationtype", dto.getRelationType(), entryRow);
                this.getModel().setValue("relationdetails", dto.getRelationVal(), entryRow);
                Long subEntryId = dto.getSubEntryId();
                DynamicObject row = this.getModel().getEntryRowEntity(RELATION_ENTITY, entryRow);
                if (null != subEntryId && 0L != subEntryId) {
                    row.set("id", subEntryId);
                }
                DynamicObject evtRule =
                    (DynamicObject)this.getModel().getValue("evtrule_rel", entryRow);
                if (null != evtRule) {
                    desc.append(evtRule.getString("number")).append("，")
                        .append(evtRule.getString("name")).append("；");
                }
            }
            // An empty list yields an empty description, which the relation handler treats as
            // blank and clears the dependent values.
            String description =
                desc.length() > 0 ? desc.deleteCharAt(desc.length() - 1).toString() : "";
            if (description.length() > 255) {
                description = description.substring(0, 252) + "...";
            }
            this.getModel().setValue(RELATION, description);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }
}
