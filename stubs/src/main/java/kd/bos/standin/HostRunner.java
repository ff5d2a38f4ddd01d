// Stand-in for the host platform (kd.bos): the host runner. It does the host's part for one
// plug-in: reads a scenario (JSON), seeds the store and the database, opens the form with the
// plug-in as the host would, plays the user's actions and prints, after each, what the plug-in
// asked of the host, the model's changed values and the rows written.
//
// Usage: java kd.bos.standin.HostRunner scenario.json
package kd.bos.standin;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class HostRunner {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", ""};

    private final JSONObject scenario;
    private final StringBuilder out = new StringBuilder();
    private AbstractFormPlugin plugin;
    private StandinFormView view;
    private StandinDataModel model;
    private String entity;
    private boolean list;

    public HostRunner(JSONObject scenario) {
        this.scenario = scenario;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: HostRunner scenario.json");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        // the host serves a request on a worker thread of its pool, and plug-ins that read the
        // call stack (the condition editors) expect the depth that gives
        java.util.concurrent.ExecutorService requests = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            System.out.print(requests.submit(() -> run(json)).get());
        } finally {
            requests.shutdown();
        }
    }

    public static String run(String scenarioJson) {
        return new HostRunner(JSON.parseObject(scenarioJson, Feature.OrderedField)).play();
    }

    public String play() {
        setUp();
        if (open()) {
            JSONArray actions = scenario.getJSONArray("actions");
            for (int i = 0; actions != null && i < actions.size(); i++) {
                JSONObject action = actions.getJSONObject(i);
                line("== " + (i + 1) + " " + action.getString("do") + " " + describe(action));
                try {
                    act(action);
                } catch (Throwable e) {
                    Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                    line("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
                }
                flush();
            }
        }
        return out.toString();
    }

    private static String describe(JSONObject action) {
        JSONObject rest = new JSONObject(new java.util.LinkedHashMap<>());
        rest.putAll(action);
        rest.remove("do");
        return rest.isEmpty() ? "" : JSON.toJSONString(rest, SerializerFeature.SortField);
    }

    private void line(String s) {
        out.append(s).append('\n');
    }

    /** Prints what the plug-in asked of the host, the model's changes and the rows written. */
    private void flush() {
        for (String s : Recorder.drain()) {
            line(s);
        }
        if (model != null) {
            for (String s : model.drainChanges()) {
                line("model: " + s);
            }
        }
        for (String s : Store.get().drainLog()) {
            line("store: " + s);
        }
    }

    private void setUp() {
        Store store = Store.reset();
        DB.reset();
        Recorder.drain();
        StandinFormView.clearPages();
        RequestContext.reset(scenario.getString("userId") == null ? "1" : scenario.getString("userId"),
            scenario.getLongValue("orgId") == 0 ? 1L : scenario.getLongValue("orgId"));
        JSONObject metadata = scenario.getJSONObject("metadata");
        if (metadata != null) {
            for (String e : metadata.keySet()) {
                store.defineEntity(e, metadata.getJSONObject(e));
            }
        }
        JSONObject rows = scenario.getJSONObject("store");
        if (rows != null) {
            for (String e : rows.keySet()) {
                for (Object row : rows.getJSONArray(e)) {
                    store.rows(e).add(store.fromJson(e, (JSONObject) row));
                }
            }
        }
        store.relink();
        JSONArray sql = scenario.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.execute(DBRoute.base, sql.getString(i));
        }
    }

    private boolean open() {
        String pluginClass = scenario.getString("plugin");
        String formId = scenario.getString("form");
        entity = scenario.getString("entity") != null ? scenario.getString("entity") : formId;
        try {
            plugin = (AbstractFormPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + pluginClass, e);
        }
        list = plugin instanceof AbstractListPlugin;
        String status = scenario.getString("status") == null ? "new" : scenario.getString("status");
        FormShowParameter parameter;
        if (list) {
            ListShowParameter p = new ListShowParameter();
            p.setBillFormId(entity);
            parameter = p;
        } else {
            // a base data form (its metadata names a numberProperty) opens with a BaseShowParameter
            BillShowParameter p = Store.get().typeOf(entity) instanceof kd.bos.entity.BasedataEntityType
                ? new kd.bos.base.BaseShowParameter() : new BillShowParameter();
            p.setPkId(scenario.get("pkId"));
            parameter = p;
        }
        parameter.setFormId(formId);
        parameter.setStatus("view".equals(status) ? OperationStatus.VIEW : "edit".equals(status) ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        JSONObject custom = scenario.getJSONObject("customParams");
        if (custom != null) {
            for (String k : custom.keySet()) {
                parameter.setCustomParam(k, custom.get(k));
            }
        }
        model = new StandinDataModel(entity);
        view = new StandinFormView("form", parameter, model);
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId(scenario.getString("parentForm") == null ? "parent" : scenario.getString("parentForm"));
        parentParameter.setPageId("parent-page");
        StandinFormView parent = new StandinFormView("parent", parentParameter, new StandinDataModel("parent"));
        JSONObject parentValues = scenario.getJSONObject("parentValues");
        for (String k : parentValues == null ? new java.util.HashSet<String>() : parentValues.keySet()) {
            parent.getModel().setValue(k, parentValues.get(k));
        }
        ((StandinDataModel) parent.getModel()).drainChanges();
        JSONObject parentCache = scenario.getJSONObject("parentCache");
        for (String k : parentCache == null ? new java.util.HashSet<String>() : parentCache.keySet()) {
            parent.getPageCache().put(k, parentCache.getString(k));
        }
        parameter.setParentPageId(parent.getPageId());
        parameter.setParentFormId(parentParameter.getFormId());
        view.setParentView(parent);
        view.setOperations(this::operation);
        view.setControlFactory(key -> createControl(controlType(scenario, formId, key)));
        view.setOnGetControl(plugin::onGetControl);
        view.setOnGetEntityType(plugin::getEntityType);
        model.addPropertyChangedListener(plugin::propertyChanged);

        line("== open " + formId + " (" + parameter.getStatus() + ") with " + plugin.getClass().getSimpleName());
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        plugin.preOpenForm(pre);
        if (pre.isCancel()) {
            line("open cancelled: " + pre.getCancelMessage());
            flush();
            return false;
        }
        if (!list) {
            // the page's entity type: a plug-in may give another, the model is built on it
            try {
                kd.bos.entity.MainEntityType type = view.fireGetEntityType(model.getDataEntityType());
                if (type != model.getDataEntityType()) {
                    model.setEntityType(type);
                }
            } catch (RuntimeException e) {
                // the page goes on with its own type
                line("error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        try {
            model.beginInit();
            if (parameter.getStatus() == OperationStatus.ADDNEW || scenario.get("pkId") == null) {
                kd.bos.entity.datamodel.events.BizDataEventArgs bizData = new kd.bos.entity.datamodel.events.BizDataEventArgs(model);
                plugin.createNewData(bizData);
                if (bizData.getDataEntity() instanceof DynamicObject) {
                    model.createNewData((DynamicObject) bizData.getDataEntity());
                } else {
                    model.createNewData();
                }
                JSONObject values = scenario.getJSONObject("values");
                if (values != null) {
                    for (String k : values.keySet()) {
                        model.setValue(k, values.get(k));
                    }
                }
                model.endInit();
                plugin.afterCreateNewData(new EventObject(model));
            } else {
                model.load(scenario.get("pkId"));
                model.endInit();
                plugin.afterLoadData(new EventObject(model));
            }
            plugin.beforeBindData(new EventObject(view));
            // a list binds its rows before afterBindData
            if (list) {
                listRows();
            }
            plugin.afterBindData(new EventObject(view));
        } catch (Throwable e) {
            line("error: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        flush();
        return true;
    }

    /** The standard controls of the host's own list forms. */
    private static final Map<String, Map<String, String>> HOST_CONTROLS = Map.of(
        "bos_list", Map.of("billlistap", "BillList", "filtercontainerap", "kd.bos.filter.FilterContainer"),
        "bos_treelist", Map.of("billlistap", "BillList", "filtercontainerap", "kd.bos.filter.FilterContainer",
            "treeview", "TreeView", "searchap", "Search", "toolbarap", "Toolbar"));

    /**
     * A control's class: the scenario's "controls", else the form metadata's "controls", else the
     * host list form's standard one (null: a plain control). Keys match in any case, as the host's do.
     */
    public static String controlType(Map<String, Object> scenario, String formId, String key) {
        JSONObject meta = Store.get().getMetadata(formId);
        for (Object controls : new Object[]{scenario.get("controls"), meta == null ? null : meta.get("controls"),
                HOST_CONTROLS.get(formId)}) {
            for (Map.Entry<String, Object> c : controls == null ? java.util.Set.<Map.Entry<String, Object>>of()
                    : ((Map<String, Object>) controls).entrySet()) {
                if (c.getKey().equalsIgnoreCase(key)) {
                    return c.getValue().toString();
                }
            }
        }
        return null;
    }

    private Control createControl(String type) {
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

    /** The list's query: the plug-in's filters, then the rows that pass them. */
    private void listRows() {
        SetFilterEvent e = new SetFilterEvent(view);
        ((AbstractListPlugin) plugin).setFilter(e);
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        line("list filters: " + filters + (e.getOrderBy() == null ? "" : " order by " + e.getOrderBy()));
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : QFilter.select(entity, filters.toArray(new QFilter[0]))) {
            pks.add(row.getPkValue());
        }
        view.setListRows(pks);
        line("list rows: " + pks);
    }

    private void act(JSONObject a) throws Exception {
        String what = a.getString("do");
        switch (what) {
            case "setValue":
                if (a.containsKey("row")) {
                    String entry = model.entryOf(a.getString("field"));
                    if (entry != null) {
                        model.setEntryCurrentRowIndex(entry, a.getIntValue("row"));
                    }
                }
                model.setValue(a.getString("field"), a.get("value"), a.containsKey("row") ? a.getIntValue("row") : -1);
                break;
            case "addRow":
                int added = model.createNewEntryRow(a.getString("entry"));
                // the user's new row takes the focus (a row the plug-in creates does not)
                model.setEntryCurrentRowIndex(a.getString("entry"), added);
                Object entryProp = model.getDataEntityType().getProperty(a.getString("entry"));
                plugin.afterAddRow(new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(
                    entryProp instanceof kd.bos.entity.property.EntryProp ? (kd.bos.entity.property.EntryProp) entryProp : null,
                    new kd.bos.entity.datamodel.RowDataEntity[]{new kd.bos.entity.datamodel.RowDataEntity(added, model.getEntryRowEntity(a.getString("entry"), added))}));
                break;
            case "deleteRow":
                kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs del = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(
                    a.getString("entry"), new int[]{a.getIntValue("row")});
                plugin.beforeDeleteRow(del);
                if (!del.isCancel()) {
                    model.deleteEntryRow(a.getString("entry"), a.getIntValue("row"));
                }
                break;
            case "selectRow":
                model.setEntryCurrentRowIndex(a.getString("entry"), a.getIntValue("row"));
                break;
            case "selectRows":
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object pk : a.getJSONArray("rows")) {
                    ListSelectedRow r = new ListSelectedRow(pk);
                    DynamicObject stored = Store.get().find(entity, pk);
                    if (stored != null) {
                        r.setPrimaryKeyValue(stored.getPkValue());
                        r.setRowKey(Store.get().rows(entity).indexOf(stored));
                        r.setNumber(stored.getString("number"));
                        r.setBillNo(stored.getString("billno"));
                        r.setName(stored.getString("name"));
                    }
                    rows.add(r);
                }
                view.setSelectedRows(rows);
                break;
            case "itemClick":
                itemClick(a.getString("item"), a.getString("operation"));
                break;
            case "click":
                click(a.getString("key"));
                break;
            case "operation":
                OperateOption option = OperateOption.create();
                JSONObject vars = a.getJSONObject("option");
                if (vars != null) {
                    for (String k : vars.keySet()) {
                        option.setVariableValue(k, vars.getString(k));
                    }
                }
                OperationResult r = operation(a.getString("key"), option);
                flush();
                line("operation " + a.getString("key") + ": " + (r == null ? "cancelled" : r));
                break;
            case "closedCallBack":
                plugin.closedCallBack(new ClosedCallBackEvent(view, a.getString("actionId"), returnData(a)));
                break;
            case "confirm":
                confirm(a);
                break;
            case "hyperLink":
                HyperLinkClickEvent link = new HyperLinkClickEvent(view, a.getString("field"), a.getIntValue("row"));
                if (list) {
                    HyperLinkClickArgs args = new HyperLinkClickArgs(view, link);
                    ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
                    line("hyperlink cancelled: " + args.isCancel());
                } else if (plugin instanceof HyperLinkClickListener) {
                    String linkEntry = model.entryOf(a.getString("field"));
                    if (linkEntry != null && a.containsKey("row")) {
                        model.setEntryCurrentRowIndex(linkEntry, a.getIntValue("row"));
                    }
                    ((HyperLinkClickListener) plugin).hyperLinkClick(link);
                }
                break;
            case "refresh":
                listRows();
                break;
            case "close":
                BeforeClosedEvent closing = new BeforeClosedEvent(view);
                plugin.beforeClosed(closing);
                line("close: cancel=" + closing.isCancel() + ", checkDataChange=" + closing.isCheckDataChange());
                break;
            case "call":
                call(a);
                break;
            default:
                if (!Extensions.act(this, what, a)) {
                    throw new IllegalArgumentException("unknown action " + what);
                }
        }
    }

    private Object returnData(JSONObject a) {
        if (a.containsKey("selectedRows")) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object pk : a.getJSONArray("selectedRows")) {
                rows.add(new ListSelectedRow(pk));
            }
            return rows;
        }
        return a.get("data");
    }

    private void itemClick(String item, String operation) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, item, operation);
        plugin.beforeItemClick(before);
        if (before.isCancel()) {
            line("item click cancelled");
            return;
        }
        plugin.itemClick(new ItemClickEvent(view, item, operation));
    }

    private void click(String key) {
        Control control = view.getControl(key);
        List<ClickListener> listeners = new ArrayList<>();
        for (Object l : control.getListeners()) {
            if (l instanceof ClickListener) {
                listeners.add((ClickListener) l);
            }
        }
        if (listeners.isEmpty()) {
            listeners.add(plugin);
        }
        for (ClickListener l : listeners) {
            BeforeClickEvent before = new BeforeClickEvent(control);
            l.beforeClick(before);
            if (before.isCancel()) {
                line("click cancelled");
                return;
            }
            l.click(new EventObject(control));
        }
    }

    private void confirm(JSONObject a) {
        ConfirmCallBackListener last = view.getLastConfirm();
        String id = a.getString("callBackId") != null ? a.getString("callBackId") : last == null ? null : last.getCallBackId();
        MessageBoxResult result = MessageBoxResult.valueOf(a.getString("result") == null ? "Yes" : a.getString("result"));
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, id, result);
        Object target = last != null && last.getPlugin() instanceof IConfirmCallBack ? last.getPlugin() : plugin;
        if (target instanceof IConfirmCallBack) {
            ((IConfirmCallBack) target).confirmCallBack(e);
        } else {
            plugin.confirmCallBack(e);
        }
    }

    /**
     * Runs an operation as the host does: beforeDoOperation, which may cancel it; the host's own
     * effect on the store for save, submit, audit, delete, enable and disable (on the entry for
     * deleteentry); afterDoOperation.
     * Returns null when the plug-in cancelled it.
     */
    public OperationResult operation(String key, OperateOption option) {
        // the operation's type, as the entity metadata's "operations" give it (the key otherwise)
        String type = key;
        for (Map<String, Object> o : kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entity)) {
            if (key.equals(o.get("key")) && o.get("type") != null) {
                type = o.get("type").toString();
            }
        }
        FormOperate op = "save".equals(type) ? new kd.bos.entity.operate.Save() : new FormOperate(key);
        op.setOperateKey(key);
        op.setView(view);
        op.setEntityId(entity);
        op.setOption(option);
        ListSelectedRowCollection selected = list ? view.getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        plugin.beforeDoOperation(before);
        if (before.isCancel()) {
            if (before.getCancelMessage() != null) {
                line("cancel message: " + before.getCancelMessage());
            }
            return null;
        }
        // Only the store write below happens between beforeDoOperation and afterDoOperation: no
        // validator or operation service plug-in runs, so nothing can stop the write or add an
        // error to the result, as it can on the platform.
        OperationResult result = new OperationResult();
        switch (type) {
            case "save":
            case "submit":
            case "audit":
                if (list) {
                    break;
                }
                DynamicObject data = model.getDataEntity();
                Store.get().save(entity, data);
                result.getSuccessPkIds().add(data.getPkValue());
                model.setDataChanged(false);
                break;
            case "delete":
                if (list) {
                    for (Object pk : selected.getPrimaryKeyValues()) {
                        if (Store.get().delete(entity, pk)) {
                            result.getSuccessPkIds().add(pk);
                        }
                    }
                } else if (Store.get().delete(entity, model.getDataEntity().getPkValue())) {
                    result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                }
                break;
            case "deleteentry":
                // the rows selected in the grid of the entry that the operation's metadata names
                // ("entryId"), else of the form's first entry
                Map<String, Object> meta = kd.bos.entity.EntityMetadataCache.getDataEntityOperate(entity, key);
                String entry = meta != null && meta.get("entryId") != null ? meta.get("entryId").toString() : null;
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                    if (entry == null && p instanceof kd.bos.entity.property.EntryProp) {
                        entry = p.getName();
                    }
                }
                Control grid = entry == null ? null : view.getControl(entry);
                if (grid instanceof kd.bos.form.control.AbstractGrid) {
                    model.deleteEntryRows(entry, ((kd.bos.form.control.AbstractGrid) grid).getSelectRows());
                    ((kd.bos.form.control.AbstractGrid) grid).getEntryState().setSelectedRows(new int[0]);
                }
                break;
            case "enable":
            case "disable":
                Object[] pks = list ? selected.getPrimaryKeyValues() : new Object[]{model.getDataEntity().getPkValue()};
                for (Object pk : pks) {
                    DynamicObject row = Store.get().find(entity, pk);
                    if (row != null) {
                        row.set("enable", "enable".equals(key) ? "1" : "0");
                        Store.get().save(entity, row);
                        result.getSuccessPkIds().add(pk);
                    }
                }
                break;
            default:
                break;
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(op, key, result));
        return result;
    }

    /** Calls a public method of a class, as another app would, with JSON arguments. */
    private void call(JSONObject a) throws Exception {
        Class<?> type = Class.forName(a.getString("class"));
        String name = a.getString("method");
        JSONArray args = a.getJSONArray("args") == null ? new JSONArray() : a.getJSONArray("args");
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
                continue;
            }
            // "types": the parameter types' simple names, to choose among overloads
            if (a.containsKey("types") && !a.getJSONArray("types").toJavaList(String.class).equals(
                java.util.Arrays.stream(m.getParameterTypes()).map(Class::getSimpleName).collect(java.util.stream.Collectors.toList()))) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = args.getObject(i, types[i]);
            }
            Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
            Object result = m.invoke(target, values);
            flush();
            line("result: " + (result instanceof Object[] ? java.util.Arrays.deepToString((Object[]) result) : result));
            if (a.getBooleanValue("printArgs")) {
                line("args: " + java.util.Arrays.deepToString(values));
            }
            return;
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.size() + " arguments on " + type.getName());
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public StandinFormView getView() {
        return view;
    }

    public StandinDataModel getModel() {
        return model;
    }

    public String getEntity() {
        return entity;
    }

    public void print(String s) {
        line(s);
    }

    public Map<String, Object> getScenario() {
        return scenario;
    }
}
