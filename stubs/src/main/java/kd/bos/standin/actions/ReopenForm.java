// Stand-in for the host platform (kd.bos): the user opens the form again in a new page, as from
// the list, with its own parameters: {"do": "reopenForm", "customParams": {…}, "status": "edit",
// "pkParam": name}. With "pkParam" the id of the row the first page saved last (of the form's
// entity, or of "pkEntity" where the form saves another) is handed in under that name; the new
// row gets the scenario's "values" (with "load": true that row is loaded instead, as the host
// opens a stored row). The new page
// goes through the host's opening events and its model's values are printed ("reopened model:
// …"); it then closes.
package kd.bos.standin.actions;

import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.HostRunner;
import kd.bos.standin.RunnerAction;
import kd.bos.standin.StandinDataModel;
import kd.bos.standin.StandinFormView;
import kd.bos.standin.Store;

public class ReopenForm implements RunnerAction {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", ""};

    @Override
    public void play(HostRunner runner, JSONObject a) throws Exception {
        String entity = runner.getEntity();
        AbstractFormPlugin plugin = runner.getPlugin().getClass().getDeclaredConstructor().newInstance();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(runner.getView().getFormShowParameter().getFormId());
        String status = a.getString("status") == null ? "edit" : a.getString("status");
        parameter.setStatus("view".equals(status) ? OperationStatus.VIEW : "new".equals(status) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        JSONObject custom = a.getJSONObject("customParams");
        for (String k : custom == null ? new java.util.HashSet<String>() : custom.keySet()) {
            parameter.setCustomParam(k, custom.get(k));
        }
        if (a.getString("pkParam") != null) {
            List<DynamicObject> rows = Store.get().rows(a.getString("pkEntity") != null ? a.getString("pkEntity") : entity);
            Object pk = rows.isEmpty() ? null : rows.get(rows.size() - 1).getPkValue();
            parameter.setCustomParam(a.getString("pkParam"), String.valueOf(pk));
            parameter.setPkId(pk);
        }
        StandinDataModel model = new StandinDataModel(entity);
        StandinFormView view = new StandinFormView("reopened", parameter, model);
        view.setParentView(runner.getView().getParentView());
        view.setControlFactory(key -> createControl(HostRunner.controlType(runner.getScenario(), parameter.getFormId(), key)));
        view.setOnGetControl(plugin::onGetControl);
        model.addPropertyChangedListener(plugin::propertyChanged);

        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        plugin.preOpenForm(pre);
        if (pre.isCancel()) {
            runner.print("open cancelled: " + pre.getCancelMessage());
            return;
        }
        model.beginInit();
        if (a.getBooleanValue("load") && parameter.getPkId() != null) {
            // as the host opens a stored row in edit or view: the row is loaded, not made new
            model.load(parameter.getPkId());
            model.endInit();
            plugin.afterLoadData(new EventObject(model));
            plugin.beforeBindData(new EventObject(view));
            plugin.afterBindData(new EventObject(view));
            for (String s : model.drainChanges()) {
                runner.print("reopened model: " + s);
            }
            return;
        }
        BizDataEventArgs bizData = new BizDataEventArgs(model);
        plugin.createNewData(bizData);
        if (bizData.getDataEntity() instanceof DynamicObject) {
            model.createNewData((DynamicObject) bizData.getDataEntity());
        } else {
            model.createNewData();
        }
        // the new row's values as the form's metadata gives them, as on the first page
        JSONObject values = (JSONObject) runner.getScenario().get("values");
        for (String k : values == null ? new java.util.HashSet<String>() : values.keySet()) {
            model.setValue(k, values.get(k));
        }
        model.drainChanges();
        model.endInit();
        plugin.afterCreateNewData(new EventObject(model));
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        for (String s : model.drainChanges()) {
            runner.print("reopened model: " + s);
        }
    }

    private static Control createControl(String type) {
        if (type == null) {
            return new Control();
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create control " + type, e);
            }
        }
        throw new IllegalArgumentException("unknown control " + type);
    }
}
