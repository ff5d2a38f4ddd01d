/*
 * Plugs a MapTypeListDataProvider into a data-mapping list and shows any error text it collected
 * as a notification after binding. During export, each queried row's "entryentity" rows become
 * "basedataimport" rows. Each entry's "bdinfoimport" text is split into source number/value pairs,
 * and its destination mapping id is resolved to a number through a cached load of the destination
 * base-data type. A toolbar item opens the template connect editor.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;

/**
 * Export data mapping entry list plugin.
 */
public class DataMapListExport extends AbstractListPlugin {

    /**
     * A single provider instance is used both to create the list and to read its error message in
     * afterBindData.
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
        String errMsg = provider.getErrMsg();
        if(StringUtils.isNotEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        dealWithExportData(e.getQueryValues());
    }

    public void dealWithExportData(DynamicObject[] queryVals) {
        // The id set is created outside the loop, so ids gather across query rows and each later
        // load also requests the ids of earlier rows.
        Set<Long> destMapingSet = new HashSet<>(16);
        for (DynamicObject queryVal : queryVals) {
            DynamicObjectCollection dyns = queryVal.getDynamicObjectCollection("entryentity");

            // Rows with no entries or no destination base data are exported unchanged.
            if (dyns.isEmpty()) {
                continue;
            }
            DynamicObject destbasedata = queryVal.getDynamicObject("destbasedata");
            if (null == destbasedata) {
                continue;
            }
            for (DynamicObject entryentity : dyns) {
                destMapingSet.add(entryentity.getLong("destdatamapping_id"));
            }
            DynamicObjectCollection baseimportEntity = queryVal.getDynamicObjectCollection("basedataimport");
            // The destination's number is used both as the entity type for the cached load and as
            // the value of destdatanumber0.
            String destnumber = queryVal.getDynamicObject("destbasedata").getString("number");

            Map<Object, DynamicObject> destResults = getDynamicObjects(destnumber, destMapingSet);
            for (DynamicObject entryRow : dyns) {
                String bdInfoImport = entryRow.getString("bdinfoimport");
                if(StringUtils.isEmpty(bdInfoImport)) {
                    continue;
                }
                DynamicObject importRow = baseimportEntity.addNew();
                // Half the property count is the number of source pairs a row can hold: with 6
                // properties, "a:1,b:2,c:3,d:4" writes only a, b and c.
                int size = importRow.getDynamicObjectType().getProperties().size() / 2;
                String[] bdInfoImportRow = bdInfoImport.split(",");
                int count = Math.min(size, bdInfoImportRow.length);
                for (int i = 0; i < count; i++) {
                    // A part with no colon sets only the number, so "a" gives sourcenumber0 = "a"
                    // and leaves sourcevalue0 untouched.
                    String[] factor = bdInfoImportRow[i].split(":");
                    importRow.set("sourcenumber" + i, factor[0]);
                    if (factor.length > 1) {
                        importRow.set("sourcevalue" + i, factor[1]);
                    }
                }
                importRow.set("destdatanumber0", destnumber);
                // The lookup uses the entry's destdatamapping_id as the key into the map of loaded
                // objects; a missing object leaves destdatavalue0 unset.
                DynamicObject dynamicObject = destResults.get(entryRow.get("destdatamapping_id"));
                if (null != dynamicObject) {
                    importRow.set("destdatavalue0", dynamicObject.get("number"));
                }
            }
            // The original entries are removed once converted, so the exported row carries only
            // the generated import rows.
            dyns.clear();
        }
    }


    private Map<Object, DynamicObject> getDynamicObjects(String destnumber, Set<Long> set) {
        // The map returned by the cached load is keyed by primary key, which is what the lookup by
        // destdatamapping_id relies on.
        return BusinessDataServiceHelper.loadFromCache(set.toArray(new Object[0]), destnumber);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the "tbltemplateconnect" item is handled; other items do nothing here.
        if ("tbltemplateconnect".equals(evt.getItemKey())) {
            TemplateConnectUtil templateUtil = new TemplateConnectUtil();
            templateUtil.showTemplateConnectEditView(getView(), this.getModel());
        }
    }


}
