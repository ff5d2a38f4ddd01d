// Stand-in for the host platform (kd.bos): the host's import of bill data into the open bill's
// entity: {"do": "importData", "rows": [{field: value…}], "option": {…}}. Each row goes to the
// plug-in's beforeImportData; a row not cancelled is stored, its {"id"} or {"number"} maps
// resolved to stored rows of the referenced entity, and other maps and lists kept as JSON text.
package kd.bos.standin.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;
import kd.bos.standin.Store;

public class ImportData implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject action) {
        Map<String, Object> option = action.getJSONObject("option") == null ? new LinkedHashMap<>()
            : new LinkedHashMap<>(action.getJSONObject("option"));
        int n = 0;
        // rows are numbered from 1 in what the host reports
        for (Object item : action.getJSONArray("rows")) {
            n++;
            Map<String, Object> source = new LinkedHashMap<>((JSONObject) item);
            BeforeImportDataEventArgs e = new BeforeImportDataEventArgs(runner.getView(), source, option);
            ((AbstractBillPlugIn) runner.getPlugin()).beforeImportData(e);
            if (e.isCancel()) {
                continue;
            }
            Store store = Store.get();
            DynamicObject row = new DynamicObject(store.typeOf(runner.getEntity()));
            for (Map.Entry<String, Object> v : source.entrySet()) {
                DynamicProperty p = row.getDynamicObjectType().getProperty(v.getKey());
                if (p == null || v.getValue() == null) {
                    continue;
                }
                row.set(v.getKey(), store.convert(p, value(p, v.getValue())));
            }
            store.save(runner.getEntity(), row);
            kd.bos.standin.Recorder.add("import: row " + n + " stored as " + row.getPkValue());
        }
    }

    private static Object value(DynamicProperty p, Object v) {
        if (p.getRefEntity() != null && v instanceof Map) {
            Map<?, ?> ref = (Map<?, ?>) v;
            if (ref.get("id") != null) {
                return ref.get("id");
            }
            for (DynamicObject stored : QFilter.select(p.getRefEntity(), new QFilter("number", "=", ref.get("number")))) {
                return stored.getPkValue();
            }
            return null;
        }
        return v instanceof Map || v instanceof java.util.Collection ? JSON.toJSONString(v) : v;
    }
}
