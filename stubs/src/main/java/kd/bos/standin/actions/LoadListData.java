// Stand-in for the host platform (kd.bos): the list binds a page of its rows:
// {"do": "loadListData", "start": 0, "limit": 20}. The host asks the plug-in for a data provider
// (beforeCreateListDataProvider), reads the page of rows that pass the list's filters through it,
// prints them and fires afterBindData, as after the list's data is bound. A row-valued column
// prints its id, or with "names": true what the list shows, name(id).
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class LoadListData implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        AbstractListPlugin plugin = (AbstractListPlugin) runner.getPlugin();
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(runner.getView());
        plugin.beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(runner.getEntity());
        provider.setQFilters(filters(runner));
        int start = a.containsKey("start") ? a.getIntValue("start") : 0;
        int limit = a.containsKey("limit") ? a.getIntValue("limit") : 20;
        boolean names = a.getBooleanValue("names");
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : provider.getData(start, limit)) {
            pks.add(row.getPkValue());
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                Object v = row.get(p.getName());
                if (v != null) {
                    values.put(p.getName(), !(v instanceof DynamicObject) ? v
                        : names ? ((DynamicObject) v).get("name") + "(" + ((DynamicObject) v).getPkValue() + ")" : ((DynamicObject) v).getPkValue());
                }
            }
            runner.print("list data: " + values);
        }
        runner.getView().setListRows(pks);
        plugin.afterBindData(new EventObject(runner.getView()));
    }

    /** The filters the plug-in sets on the list. */
    static List<QFilter> filters(HostRunner runner) {
        SetFilterEvent e = new SetFilterEvent(runner.getView());
        ((AbstractListPlugin) runner.getPlugin()).setFilter(e);
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        return filters;
    }
}
