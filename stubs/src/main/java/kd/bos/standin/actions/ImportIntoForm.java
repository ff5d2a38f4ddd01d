// Stand-in for the host platform (kd.bos): the host's import of bill data through the open form:
// {"do": "importIntoForm", "rows": [{field: value, entry: [{field: value}]}]}. Each row goes to the
// plug-in's beforeImportData; a row not cancelled becomes the form's new data (a {"number"} map
// sets a base data field by number, a list the rows of an entry), the plug-in hears
// afterImportData, and the host saves the form.
package kd.bos.standin.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;
import kd.bos.standin.StandinDataModel;

public class ImportIntoForm implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject action) {
        AbstractBillPlugIn plugin = (AbstractBillPlugIn) runner.getPlugin();
        StandinDataModel model = runner.getModel();
        int n = 0;
        for (Object item : action.getJSONArray("rows")) {
            n++;
            Map<String, Object> source = new LinkedHashMap<>((JSONObject) item);
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(runner.getView(), source, new LinkedHashMap<>());
            plugin.beforeImportData(before);
            if (before.isCancel()) {
                continue;
            }
            model.createNewData();
            for (Map.Entry<String, Object> v : source.entrySet()) {
                if (v.getValue() instanceof JSONArray) {
                    for (Object entryRow : (JSONArray) v.getValue()) {
                        int row = model.createNewEntryRow(v.getKey());
                        for (Map.Entry<String, Object> f : ((JSONObject) entryRow).entrySet()) {
                            set(model, f.getKey(), f.getValue(), row);
                        }
                    }
                } else {
                    set(model, v.getKey(), v.getValue(), -1);
                }
            }
            plugin.afterImportData(new ImportDataEventArgs(runner.getView(), source));
            OperationResult result = runner.operation("save", OperateOption.create());
            runner.print("import: row " + n + " " + (result == null ? "not saved" : "saved as " + model.getDataEntity().getPkValue()));
        }
    }

    private static void set(StandinDataModel model, String key, Object value, int row) {
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("number")) {
            model.setItemValueByNumber(key, ((JSONObject) value).getString("number"), row);
        } else {
            model.setValue(key, value, row);
        }
    }
}
