/*
 * Lists source bills that have not yet been turned into entries. It narrows them to the requestId
 * passed in the form's custom parameters and enriches each page with entry sequence numbers and
 * readable entry names. For each page, the data provider first groups rows by bill type and entry
 * entity and resolves that entity's metadata once per bill type. It then issues one sequence query
 * per entry or sub-entry entity through queryEntrySeq and finally writes "entryseq" and
 * "srcbillentryname" into every row. Hyperlink clicks on the source bill number or the dispatch
 * scheme name load the clicked record's details through FahNoEvtBillsDao and open the target in
 * view mode.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dao.event.FahNoEvtBillsDao;
import kd.fi.v2.fah.dto.FahTaskNoEvtBillInfo;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @desc: 未进行分录的单据
 */
public class FahTaskNoEvtBillsList extends AbstractListPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // Rows whose entity is not an entry, or whose sequence cannot be found, keep this
                // default of 0.
                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("entryseq", Integer.class, 0));
                rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("srcbillentryname", String.class, ""));
                // 单据: {单据分录: }
                Map<String, Set<String>> billTypeMap = new HashMap<>(8);
                // 单据#单据分录: {单据ID: {分录ID}}
                Map<String, Map<Long, Set<Long>>> billTypeIdMap = new HashMap<>(8);
                // Group the page's rows so sequence numbers are queried once per bill type and entry entity, not
                // once per row.
                for (DynamicObject row : rows) {
                    // Example: rows (A, e1, bill 10, entry 100), (A, e1, 10, 101) and (A, e2, 11,
                    // 200) give billTypeMap {A: {e1, e2}} and billTypeIdMap {"A#e1": {10: {100,
                    // 101}}, "A#e2": {11: {200}}}.
                    Long billId = row.getLong("srcbillid");
                    Long entryId = row.getLong("srcbillentryid");
                    String entryEntity = row.getString("srcbillentry");
                    String billType = row.getString("billtype_id");
                    billTypeMap.computeIfAbsent(billType, k -> new HashSet<>(8)).add(entryEntity);
                    // The "billType#entryEntity" key is built the same way here, for the metadata
                    // map, for the sequence map and in the fill loop, so all four must agree.
                    Map<Long, Set<Long>> billIdMap = billTypeIdMap.computeIfAbsent(billType + "#" + entryEntity, k -> new HashMap<>(8));
                    billIdMap.computeIfAbsent(billId, k -> new HashSet<>(8)).add(entryId);
                }
                // 单据#单据分录: 分录类型
                Map<String, EntityType> billTypeEntryEntityTypeMap = new HashMap<>(8);
                // Becomes true only if some row's entity is an entry or sub-entry. If none is, for
                // example when every row is at header level, no sequence query runs at all.
                boolean hasEntry = false;
                for (Map.Entry<String, Set<String>> billTypeMapEntry : billTypeMap.entrySet()) {
                    String billType = billTypeMapEntry.getKey();
                    // Metadata is fetched once per distinct bill type rather than per row. The
                    // cast requires the bill type to resolve to a main entity.
                    MainEntityType dataEntityType = (MainEntityType)MetadataServiceHelper.getDataEntityType(billType);
                    Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
                    Set<String> entryEntities = billTypeMapEntry.getValue();
                    for (String entryEntity : entryEntities) {
                        EntityType entityType = allEntities.get(entryEntity);
                        // A sub-entry type also counts here, because queryEntrySeq casts a
                        // SubEntryType to EntryType, so sub-entries also trigger the sequence
                        // queries.
                        if (entityType instanceof EntryType) {
                            hasEntry = true;
                        }
                        // The looked-up type is stored as is for every pair, including pairs whose
                        // entity is not an entry, because the fill loop needs each row's display
                        // name.
                        billTypeEntryEntityTypeMap.put(billType + "#" + entryEntity, entityType);
                    }
                }
                // 单据分录: {单据ID: {分录ID: 行号}}
                Map<String, Map<Long, Map<Long, PairTuple<Integer, Integer>>>> billTypeSeqMap = new HashMap<>(8);
                if (hasEntry) {
                    for (Map.Entry<String, Map<Long, Set<Long>>> billTypeIdMapEntry : billTypeIdMap.entrySet()) {
                        String entryEntity = billTypeIdMapEntry.getKey();
                        EntityType entityType = billTypeEntryEntityTypeMap.get(entryEntity);
                        // 查询子分录序号
                        if (entityType instanceof SubEntryType) {
                            Map<Long, Set<Long>> billIdSubEntryIdMap = billTypeIdMapEntry.getValue();
                            Map<Long, Map<Long, PairTuple<Integer, Integer>>> billIdSubEntryIdSeqMap = queryEntrySeq(billIdSubEntryIdMap, entityType);
                            billTypeSeqMap.put(entryEntity, billIdSubEntryIdSeqMap);
                        } else if (entityType instanceof EntryType) {
                            Map<Long, Set<Long>> billIdEntryIdMap = billTypeIdMapEntry.getValue();
                            Map<Long, Map<Long, PairTuple<Integer, Integer>>> billIdEntryIdSeqMap = queryEntrySeq(billIdEntryIdMap, entityType);
                            billTypeSeqMap.put(entryEntity, billIdEntryIdSeqMap);
                        }
                    }
                }
                // 填充数据
                for (DynamicObject row : rows) {
                    Long billId = row.getLong("srcbillid");
                    Long entryId = row.getLong("srcbillentryid");
                    String entryEntity = row.getString("billtype_id") + "#" + row.getString("srcbillentry");
                    EntityType entityType = billTypeEntryEntityTypeMap.get(entryEntity);
                    String entryEntityDisplayName = entityType.getDisplayName().getLocaleValue();
                    // This branch covers both plain entries and sub-entries. queryEntrySeq always
                    // returns a map, so every entity that reaches here has an entry in
                    // billTypeSeqMap.
                    if (entityType instanceof EntryType) {
                        Map<Long, Map<Long, PairTuple<Integer, Integer>>> billIdEntryIdSeqMap = billTypeSeqMap.get(entryEntity);
                        if (null != billIdEntryIdSeqMap) {
                            Map<Long, PairTuple<Integer, Integer>> billEntryIdSeqMap = billIdEntryIdSeqMap.get(billId);
                            if (entityType instanceof SubEntryType) {
                                IDataEntityType parent = entityType.getParent();
                                String parentDisplayName = parent.getDisplayName().getLocaleValue();
                                int subEntrySeq;
                                String fullName;
                                // Example: parent entry "Details" at sequence 3 and sub-entry
                                // "Lines" at sequence 2 give "Details[3].Lines" with entryseq 2.
                                // When the sequence is missing, the result is "Details[].Lines"
                                // with entryseq 0.
                                if (null != billEntryIdSeqMap && null != billEntryIdSeqMap.get(entryId)) {
                                    subEntrySeq = billEntryIdSeqMap.get(entryId).getValue();
                                    int entrySeq = billEntryIdSeqMap.get(entryId).getKey();
                                    // The positional specifiers pick parent name, parent sequence
                                    // and sub-entry name in that order.
                                    fullName = String.format("%1$s[%2$d].%3$s", parentDisplayName, entrySeq, entryEntityDisplayName);
                                } else {
                                    subEntrySeq = 0;
                                    fullName = String.format("%1$s[].%2$s", parentDisplayName, entryEntityDisplayName);
                                }
                                row.set("entryseq", subEntrySeq);
                                row.set("srcbillentryname", fullName);
                            } else {
                                int entrySeq;
                                if (null != billEntryIdSeqMap && null != billEntryIdSeqMap.get(entryId)) {
                                    // For a plain entry, the row's own sequence is the pair's key.
                                    // The value is always 0 for this case.
                                    entrySeq = billEntryIdSeqMap.get(entryId).getKey();
                                } else {
                                    entrySeq = 0;
                                }
                                row.set("srcbillentryname", entryEntityDisplayName);
                                row.set("entryseq", entrySeq);
                            }
                        }
                    } else {
                        // Non-entry entities, such as the bill header, get only the display name;
                        // their entryseq stays at the 0 default.
                        row.set("srcbillentryname", entryEntityDisplayName);
                    }
                }
                return rows;
            }

            /**
             * @return 业务单据ID: {分录ID: PairTuple<父分录序号, 子分录序号>}
             */
            private Map<Long, Map<Long, PairTuple<Integer, Integer>>> queryEntrySeq(Map<Long, Set<Long>> billIdEntryIdMap, EntityType entityType) {
                Map<Long, Map<Long, PairTuple<Integer, Integer>>> billIdEntryIdSeqMap = new HashMap<>(8);
                // A null or empty id map returns an empty map without querying.
                if (null == billIdEntryIdMap || billIdEntryIdMap.isEmpty() ) {
                    return billIdEntryIdSeqMap;
                }
                if (entityType instanceof SubEntryType) {
                    IDataEntityProperty subEntrySeqProp = ((EntryType)entityType).getSeqProperty();
                    IDataEntityType parent = entityType.getParent();
                    IDataEntityProperty entrySeqProp = ((EntryType)parent).getSeqProperty();
                    // Both sequence properties must have a non-empty alias. Otherwise no query
                    // runs, the map stays empty and rows fall back to "[]" and 0.
                    if (StringUtils.isNotEmpty(subEntrySeqProp.getAlias()) && StringUtils.isNotEmpty(entrySeqProp.getAlias())) {
                        // A sub-entry's parent is its entry, and the entry's parent is the bill,
                        // so two levels up gives the entity to query.
                        String billType = parent.getParent().getName();
                        String subEntryName = entityType.getName();
                        String entryName = parent.getName();
                        String pk = parent.getParent().getPrimaryKey().getName();
                        String entrySeq = entryName + "." + entrySeqProp.getName();
                        String subEntryPk = entryName + "." + subEntryName + "." + entityType.getPrimaryKey().getName();
                        String subEntrySeq = entryName + "." + subEntryName + "." + subEntrySeqProp.getName();
                        // For a bill primary key "id", entry "e", sub-entry "s" and sequence
                        // fields "seq", this selects "id id,e.s.id subentryid,e.seq
                        // entryseq,e.s.seq subentryseq". The aliases are the names read back from
                        // each row below.
                        String select = pk + " id," + subEntryPk + " subentryid," + entrySeq + " entryseq," + subEntrySeq + " subentryseq";
                        // Sub-entry ids from all bills are flattened into one IN filter and ANDed
                        // with an IN filter on the bill ids, so one query covers the whole group.
                        Set<Long> subEntryIds = billIdEntryIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        QFilter pkQFilter = new QFilter(pk, QCP.in, billIdEntryIdMap.keySet());
                        QFilter entryIdQFilter = new QFilter(subEntryPk, QCP.in, subEntryIds);
                        QFilter[] qFilters = {pkQFilter, entryIdQFilter};
                        // try-with-resources closes the DataSet even if reading a row fails.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryEntrySeq", billType, select, qFilters, null)) {
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                Long id = row.getLong("id");
                                Long subEntryId = row.getLong("subentryid");
                                Integer entrySeqNum = row.getInteger("entryseq");
                                Integer subEntrySeqNum = row.getInteger("subentryseq");
                                // Results are nested bill id → sub-entry id → (entry sequence,
                                // sub-entry sequence), the same shape the fill loop reads.
                                Map<Long, PairTuple<Integer, Integer>> entryIdSeqMap = billIdEntryIdSeqMap.computeIfAbsent(id, k -> new HashMap<>(8));
                                entryIdSeqMap.put(subEntryId, new PairTuple<>(entrySeqNum, subEntrySeqNum));
                            }
                        }

                    }
                } else if (entityType instanceof EntryType) {
                    IDataEntityProperty seqProperty = ((EntryType) entityType).getSeqProperty();
                    if (StringUtils.isNotEmpty(seqProperty.getAlias())) {
                        String billType = entityType.getParent().getName();
                        String entryName = entityType.getName();
                        String pk = entityType.getParent().getPrimaryKey().getName();
                        String entryPk = entryName + "." + entityType.getPrimaryKey().getName();
                        // For a bill primary key "id", entry "e" and sequence "seq", this selects
                        // "id id,e.id entryid,e.seq entryseq".
                        String select = pk + " id," + entryPk + " entryid," + entryName + "." + seqProperty.getName() + " entryseq";
                        Set<Long> entryIds = billIdEntryIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
                        QFilter pkQFilter = new QFilter(pk, QCP.in, billIdEntryIdMap.keySet());
                        QFilter entryIdQFilter = new QFilter(entryPk, QCP.in, entryIds);
                        QFilter[] qFilters = {pkQFilter, entryIdQFilter};
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryEntrySeq", billType, select, qFilters, null)) {
                            while (dataSet.hasNext()) {
                                Row row = dataSet.next();
                                Long id = row.getLong("id");
                                Long entryId = row.getLong("entryid");
                                Integer entrySeqNum = row.getInteger("entryseq");
                                Map<Long, PairTuple<Integer, Integer>> entryIdSeqMap = billIdEntryIdSeqMap.computeIfAbsent(id, k -> new HashMap<>(8));
                                // Plain entries have no sub-level, so 0 is stored as the second
                                // element and only the key is read later.
                                entryIdSeqMap.put(entryId, new PairTuple<>(entrySeqNum, 0));
                            }
                        }
                    }
                } else {
                    return billIdEntryIdSeqMap;
                }
                return billIdEntryIdSeqMap;
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Without a requestId parameter, no extra filter is added and the list shows whatever the
        // base filters allow.
        Long requestId = getRequestId();
        if (null == requestId) {
            return;
        }
        e.getQFilters().add(new QFilter("requestid", QCP.equals, getRequestId()));
    }

    private Long getRequestId() {
        // The custom parameter must have been stored as a Long, or this cast throws
        // ClassCastException.
        return (Long)getView().getFormShowParameter().getCustomParam("requestId");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * @desc : 点击源单号打开源单据，点击调度方案打开调度方案
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default hyperlink action is cancelled for every field, so clicks on fields other
        // than the two below do nothing.
        args.setCancel(true);

        if ("srcbillno".equals(args.getFieldName())) {
            args.setCancel(true);
            // The clicked row's primary key identifies the no-entry record, not the source bill.
            // The source bill type and id are read from that record.
            long pk = (Long)((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            FahTaskNoEvtBillInfo noEvtBillInfo = queryNoEvtBillInfo(pk);
            String billType = noEvtBillInfo.getBillType();
            Long srcBillId = noEvtBillInfo.getSrcBillId();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId(billType);
            showParameter.setPkId(srcBillId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);

            this.getView().showForm(showParameter);

        } else if ("dispatchid_name".equals(args.getFieldName())) {
            args.setCancel(true);
            long pk = (Long)((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            // The dispatch scheme id is taken from the same record lookup as the source bill,
            // keyed by the clicked row.
            FahTaskNoEvtBillInfo noEvtBillInfo = queryNoEvtBillInfo(pk);
            Long dispatchId = noEvtBillInfo.getDispatchId();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("fah_evt_dispatch_scheme");
            showParameter.setPkId(dispatchId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setHasRight(true);

            this.getView().showForm(showParameter);
        }
    }

    /**
     * Every hyperlink click goes through this helper, so each click costs one DAO lookup.
     */
    private FahTaskNoEvtBillInfo queryNoEvtBillInfo(long pk) {
        return FahNoEvtBillsDao.queryNoEvtBillInfo(pk);
    }
}
