// Stand-in for the host platform (kd.bos): the user builds a condition in a filter grid:
// {"do": "filterGridRows", "key": grid, "rows": [{"fieldName", "compareType", "value": [..], "logic"}]}.
package kd.bos.standin.actions;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class FilterGridRows implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        FilterGrid grid = runner.getView().getControl(a.getString("key"));
        FilterCondition condition = new FilterCondition();
        JSONArray rows = a.getJSONArray("rows");
        for (int i = 0; rows != null && i < rows.size(); i++) {
            JSONObject r = rows.getJSONObject(i);
            SimpleFilterRow row = new SimpleFilterRow();
            row.setFieldName(r.getString("fieldName"));
            row.setCompareType(r.getString("compareType"));
            if (r.getString("logic") != null) {
                row.setLogic(r.getString("logic"));
            }
            JSONArray values = r.getJSONArray("value");
            for (int j = 0; values != null && j < values.size(); j++) {
                row.getValue().add(new FilterValue(values.get(j)));
            }
            condition.getFilterRow().add(row);
        }
        grid.getFilterGridState().setFilterCondition(condition);
        // the grid shows the condition with its main entity's field captions
        String shown = new kd.bos.entity.filter.FilterBuilder(grid.getMainEntityType(), condition).buildFilterScript()[1];
        runner.print("filter grid " + a.getString("key") + ": " + condition.getFilterRow().size() + " rows" + (shown.isEmpty() ? "" : ": " + shown));
    }
}
