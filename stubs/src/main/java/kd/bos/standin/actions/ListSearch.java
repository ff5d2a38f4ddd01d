// Stand-in for the host platform (kd.bos): the user searches the list (filter panel or quick
// search): {"do": "listSearch", "filters": [{"property": …, "cp": …, "value": …}], "mainOrg": [ids]}. The host hands
// the filters to the plug-in's setFilter, then prints the filters it ends with and the rows that
// pass them.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class ListSearch implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        SetFilterEvent e = new SetFilterEvent(runner.getView());
        JSONArray given = a.getJSONArray("filters");
        for (int i = 0; given != null && i < given.size(); i++) {
            JSONObject f = given.getJSONObject(i);
            Object value = f.get("value");
            // the host's filter values of ids and numbers are longs
            e.getQFilters().add(new QFilter(f.getString("property"), f.getString("cp"), value instanceof Integer ? Long.valueOf((Integer) value) : value));
        }
        // "mainOrg": the orgs chosen in the common filter's main org field (ids)
        if (a.getJSONArray("mainOrg") != null) {
            List<Long> orgs = new ArrayList<>();
            for (Object org : a.getJSONArray("mainOrg")) {
                orgs.add(Long.valueOf(org.toString()));
            }
            e.setMainOrgQFilter(new QFilter("org", "in", orgs));
        }
        ((AbstractListPlugin) runner.getPlugin()).setFilter(e);
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (e.getMainOrgQFilter() != null) {
            filters.add(e.getMainOrgQFilter());
        }
        runner.print("list filters: " + filters + (e.getOrderBy() == null ? "" : " order by " + e.getOrderBy()));
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(runner.getEntity(), "id", filters.toArray(new QFilter[0]), e.getOrderBy())) {
            pks.add(row.getPkValue());
        }
        runner.getView().setListRows(pks);
        runner.print("list rows: " + pks);
    }
}
