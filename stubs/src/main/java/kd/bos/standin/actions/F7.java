// Stand-in for the host platform (kd.bos): the user opens a base data field's selection list (F7):
// {"do": "f7", "key": field, "row": entry row, "select": id or [ids]}. The field's listeners narrow
// the list (or cancel it); the runner prints the list's filters and the rows that pass them, then
// sets the selected value, as the host does when the user picks a row.
package kd.bos.standin.actions;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;

public class F7 implements RunnerAction {
    @Override
    public void play(HostRunner runner, JSONObject a) {
        String key = a.getString("key");
        int row = a.containsKey("row") ? a.getIntValue("row") : -1;
        String refEntity = refEntity(runner, key, row);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(refEntity);
        parameter.setLookUp(true);
        Control control = runner.getView().getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, parameter, row);
        for (Object l : new ArrayList<>(control.getListeners())) {
            if (l instanceof BeforeF7SelectListener) {
                ((BeforeF7SelectListener) l).beforeF7Select(e);
            }
        }
        if (e.isCancel()) {
            runner.print("f7 cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.add(parameter.getListFilterParameter().getFilter());
        }
        filters.addAll(e.getCustomQFilters());
        if (control instanceof kd.bos.form.field.BasedataEdit && ((kd.bos.form.field.BasedataEdit) control).getQFilter() != null) {
            filters.add(((kd.bos.form.field.BasedataEdit) control).getQFilter());
        }
        runner.print("f7 " + refEntity + " filters: " + filters);
        if (refEntity != null) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject r : QFilter.select(refEntity, filters.toArray(new QFilter[0]))) {
                pks.add(r.getPkValue());
            }
            runner.print("f7 rows: " + pks);
        }
        if (a.containsKey("select")) {
            Object v = a.get("select");
            runner.getModel().setValue(key, v instanceof java.util.List ? ((java.util.List<?>) v).toArray() : v, row);
        }
    }

    private static String refEntity(HostRunner runner, String key, int row) {
        DynamicProperty p = find(runner.getModel().getDataEntity().getDataEntityType(), key);
        if (p instanceof kd.bos.entity.property.ItemClassProp) {
            // a multi-type base data field lists the entity that its type field holds
            Object type = runner.getModel().getValue(((kd.bos.entity.property.ItemClassProp) p).getTypePropName(), row);
            return type == null || "".equals(type) ? p.getRefEntity() : type.toString();
        }
        return p == null ? null : p.getRefEntity();
    }

    /** The field of the type, of its entries or of their sub-entries. */
    private static DynamicProperty find(DynamicObjectType type, String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : type.getProperties()) {
            DynamicObjectType item = ((DynamicProperty) e).getItemType();
            DynamicProperty inner = item == null ? null : find(item, key);
            if (inner != null) {
                p = inner;
            }
        }
        return p;
    }
}
