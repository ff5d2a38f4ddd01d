/*
 * Backs the auxiliary-dimension mapping list with a shared MapTypeListDataProvider and shows any
 * error message it records once the list is bound. On export, afterQueryOfExport passes each
 * queried record to setExportData. That method reads the record's field-map entries and rebinds
 * base-data fields on the cached "ai_asstdimmaptype" metadata through reBuildModelAndGrid. It then
 * reloads the record and writes one "factorimport" row per entry row, with numbered factor columns
 * that follow the field-map order. A toolbar item opens the template-connect editor.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.constant.AsstDimConstant;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;

/**
 * @Description 辅助项映射列表插件
 */
public class AsstDimMapTypeList extends AbstractListPlugin {

    /**
     * One instance is both handed to the list and read after binding, so the error message comes
     * from the provider that actually loaded the rows.
     */
    private MapTypeListDataProvider provider = new MapTypeListDataProvider();

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(provider);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only a non-empty message is shown, so a clean load raises no notification.
        String errMsg = provider.getErrMsg();
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryVals = e.getQueryValues();
        // The entity type is fetched from the metadata cache and then changed in place by
        // reBuildModelAndGrid before any record is reloaded.
        MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_asstdimmaptype");
        setExportData(queryVals, vchTemplateType);
    }

    public void setExportData(DynamicObject[] queryVals, MainEntityType vchTemplateType) {

        for (DynamicObject queryVal : queryVals) {
            DynamicObjectCollection mapdatas = queryVal.getDynamicObjectCollection("fieldmapentry");
            List<DSField> list = new ArrayList<>();
            // Collects the assistant-data group ids (datatype "1") so that all groups for one
            // record are fetched in a single cache load.
            List<Long> asstLong = new ArrayList<>();
            for (DynamicObject map : mapdatas) {
                DSField sd = new DSField();
                String datatype = map.getString("datatype");
                sd.setDataType(datatype);
                if ("1".equals(datatype)) {
                    asstLong.add(Long.valueOf(map.getString("entityid")));
                }
                sd.setEntityId(map.getString("entityid"));
                sd.setFieldKey(map.getString("fieldkey"));
                sd.setFieldName(new LocaleString(map.getString("fieldname")));
                list.add(sd);
            }
            // The map stays empty when no entry has datatype "1", and then no load is made.
            Map<Object, DynamicObject> assistantMap = new HashMap(16);
            if (asstLong != null && !asstLong.isEmpty()) {
                List<QFilter> filterList = new ArrayList(1);
                filterList.add(new QFilter("id", "in", asstLong));
                assistantMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdatagroup", "id,number,name", filterList.toArray(new QFilter[0]));
            }
            DynamicObject asstacttype = queryVal.getDynamicObject("asstacttype");
            reBuildModelAndGrid(list, vchTemplateType, asstacttype);
            // The record is reloaded only after the base-data properties have been rebound, so
            // entry fields are read against the entity types chosen for this record.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(queryVal.get("id"), "ai_asstdimmaptype");
            DynamicObjectCollection dynamicCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection factorImpEntity = queryVal.getDynamicObjectCollection("factorimport");

            for (DynamicObject dynamic : dynamicCollection) {
                DynamicObject importRow = factorImpEntity.addNew();
                int i = 0;
                DynamicObject asstBaseDyn = (DynamicObject) dynamic.get("asstfield");
                DynamicObject asstAsstDyn = (DynamicObject) dynamic.get("asstfield_asst");
                String asstText = (String) dynamic.get("asstfield_text");
                // The value columns take the first source that is present: the base-data field,
                // then the assistant-data field, then the free text. Free text fills only
                // "asstvalue" and leaves "asstname" unset.
                if (null != asstBaseDyn) {
                    importRow.set("asstvalue", asstBaseDyn.get("number"));
                    importRow.set("asstname", asstBaseDyn.get("name"));
                } else if (null != asstAsstDyn) {
                    importRow.set("asstvalue", asstAsstDyn.get("number"));
                    importRow.set("asstname", asstAsstDyn.get("name"));
                } else if (StringUtils.isNotBlank(asstText)) {
                    importRow.set("asstvalue", asstText);
                }

                // Here i is the entry's position in the field map, so column suffixes line up
                // across every row. For example, a datatype "1" entry at position 0 with group id
                // 100 gives factornumber0 = "[2]" followed by that group's number. A datatype "0"
                // entry at position 1 gives factornumber1 = its entity id string.
                for (DynamicObject map : mapdatas) {
                    DynamicObject dyn = (DynamicObject) dynamic.get(map.getString("fieldkey"));
                    String datatype = map.getString("datatype");
                    if ("1".equals(datatype)) {
                        Long entityId=map.getLong("entityid");
                        importRow.set("factornumber"+i, "[2]"+assistantMap.get(entityId).getString("number"));
                    }
                    if ("0".equals(datatype)) {
                        importRow.set("factornumber"+i, map.getString("entityid"));
                    }
                    // Value and name columns are written only when the row has data in that mapped
                    // field. The factornumber column is written regardless.
                    if(null !=dyn) {
                        importRow.set("factorvalue" + i, dyn.get("number"));
                        importRow.set("factorname"+i, dyn.get("name"));
                    }
                    i++;
                }
            }
            // The field-map entries are emptied once they have become factor columns, so the
            // exported record keeps them only in "factorimport".
            mapdatas.clear();
        }


    }

    /**
     * 重新构建模型
     *
     * @param fields        字段映射
     * @param mainEntityType model
     */
    private void reBuildModelAndGrid(List<DSField> fields, MainEntityType mainEntityType, DynamicObject asstacttype) {

        // Only datatype "0" fields are rebound to their entity. An admin-org-structure id is
        // mapped to "bos_org" instead.
        EntryProp entry = (EntryProp) mainEntityType.getProperty("entryentity");
        for (DSField field : fields) {
            if ("0".equals(field.getDataType())) {
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                if ("bos_adminorg_structure".equalsIgnoreCase(field.getEntityId())) {
                    prop.setBaseEntityId("bos_org");
                    prop.setComplexType((MainEntityType) EntityMetadataCache.getDataEntityType("bos_org"));
                } else {
                    prop.setBaseEntityId(field.getEntityId());
                    prop.setComplexType((MainEntityType) EntityMetadataCache.getDataEntityType(field.getEntityId()));
                }
            }
        }
        // The "asstfield" column is rebound only when the account type's valuetype is "1" and an
        // entity number can be resolved. Otherwise it keeps its current binding.
        if (asstacttype != null) {
            String valuetype = asstacttype.getString("valuetype");
            if ("1".equals(valuetype)) {
                String entityNumber = AsstDimConstant.getAsstactTypeEntityNumber(asstacttype);
                if (entityNumber != null) {
                    BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("asstfield");
                    prop.setBaseEntityId(entityNumber);
                    prop.setComplexType((MainEntityType) EntityMetadataCache.getDataEntityType(entityNumber));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the "tbltemplateconnect" item is handled, and other toolbar clicks do nothing here.
        if ("tbltemplateconnect".equals(evt.getItemKey())) {
            TemplateConnectUtil templateUtil = new TemplateConnectUtil();
            templateUtil.showTemplateConnectEditView(this.getView(),this.getModel());
        }
    }
}
