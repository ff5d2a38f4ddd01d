// Stand-in for the host platform (kd.bos): a page of the host. It keeps the page's model, cache, controls
// and show parameter, and records every request of a plug-in (notifications, forms shown, data
// returned, enable/visible changes, closing) in the Recorder, prefixed with the page's name.
package kd.bos.standin;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;

public class StandinFormView implements IListView, kd.bos.mvc.list.AbstractListView, kd.bos.mvc.list.ListView, Recording {
    private static final Map<String, IFormView> PAGES = new LinkedHashMap<>();

    private final String name;
    private final FormShowParameter parameter;
    private final IDataModel model;
    private final IPageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> controlTypes = new LinkedHashMap<>();
    private IFormView parentView;
    private Object returnData;
    private boolean closed;
    private FormShowParameter lastShown;
    private ConfirmCallBackListener lastConfirm;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<Object> listRows;
    private BiFunction<String, OperateOption, OperationResult> operations;
    private Function<String, Control> controlFactory;

    public StandinFormView(String name, FormShowParameter parameter, IDataModel model) {
        this.name = name;
        this.parameter = parameter;
        this.model = model;
        if (parameter.getPageId() == null) {
            parameter.setPageId(name + "-page");
        }
        this.pageCache = new PageCache(parameter.getPageId());
        PAGES.put(parameter.getPageId(), this);
    }

    public static void clearPages() {
        PAGES.clear();
    }

    @Override
    public void record(String call) {
        Recorder.add(name + ": " + call);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void setOperations(BiFunction<String, OperateOption, OperationResult> operations) {
        this.operations = operations;
    }

    public void setControlFactory(Function<String, Control> factory) {
        this.controlFactory = factory;
    }

    public void putControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        // a control's key matches in any case, as the host's do
        controls.put(key.toLowerCase(), control);
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public void setSelectedRows(ListSelectedRowCollection rows) {
        this.selectedRows = rows;
    }

    /** The rows a list shows, as its last query gave them; null before it has queried. */
    public List<Object> getListRows() {
        return listRows;
    }

    public void setListRows(List<Object> listRows) {
        this.listRows = listRows;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public FormShowParameter getLastShown() {
        return lastShown;
    }

    public ConfirmCallBackListener getLastConfirm() {
        return lastConfirm;
    }

    public Map<String, String> getControlTypes() {
        return controlTypes;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null
            ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key.toLowerCase());
        if (c == null) {
            c = controlFactory != null ? controlFactory.apply(key) : new Control();
            if (customControls.contains(key.toLowerCase()) && onGetControl != null) {
                // a control the plug-in takes over: it may put its own in the host's place
                kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key, c);
                onGetControl.accept(args);
                c = args.getControl() == null ? c : args.getControl();
            }
            putControl(key, c);
        }
        return (T) c;
    }

    private final java.util.Set<String> customControls = new java.util.HashSet<>();
    private java.util.function.Consumer<kd.bos.form.events.OnGetControlArgs> onGetControl;

    /** The plug-in's onGetControl, asked for the controls it takes over. */
    public void setOnGetControl(java.util.function.Consumer<kd.bos.form.events.OnGetControlArgs> onGetControl) {
        this.onGetControl = onGetControl;
    }

    private java.util.function.Consumer<kd.bos.entity.datamodel.events.GetEntityTypeEventArgs> onGetEntityType;

    /** The plug-in's getEntityType, asked for the page's entity type. */
    public void setOnGetEntityType(java.util.function.Consumer<kd.bos.entity.datamodel.events.GetEntityTypeEventArgs> onGetEntityType) {
        this.onGetEntityType = onGetEntityType;
    }

    /** The page's entity type as its plug-in gives it (its own when the plug-in gives none). */
    public kd.bos.entity.MainEntityType fireGetEntityType(kd.bos.entity.MainEntityType own) {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(own);
        if (onGetEntityType != null) {
            onGetEntityType.accept(args);
        }
        return args.getNewEntityType() != null ? args.getNewEntityType() : own;
    }

    @Override
    public void addCustomControls(String... keys) {
        for (String key : keys) {
            customControls.add(key.toLowerCase());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getFlexControl(String key, int row) {
        String rowKey = key + "#" + row;
        Control c = controls.get(rowKey.toLowerCase());
        if (c == null) {
            c = controlFactory != null ? controlFactory.apply(key) : new Control();
            putControl(rowKey, c);
        }
        return (T) c;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (!type.isInterface()) {
            return null;
        }
        // In the host, getService returns the page's working service. This stub returns null for a
        // class type, and for an interface type a proxy that only records each call and returns
        // false, 0, 0L or null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("toString") ? type.getSimpleName() : null;
            }
            record(type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.deepToString(args)));
            Class<?> rt = method.getReturnType();
            return rt == boolean.class ? Boolean.FALSE : rt == int.class ? (Object) 0 : rt == long.class ? (Object) 0L : null;
        });
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        record("showMessage: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("showMessage: " + message + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        lastConfirm = listener;
        record("showConfirm[" + (listener == null ? null : listener.getCallBackId()) + "]: " + message
            + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showOperationResult(OperationResult result) {
        record("showOperationResult: " + result);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        record("showOperationResult: " + title + " " + result);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        lastShown = parameter;
        record("showForm: " + parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent: " + (data instanceof Object[] ? Arrays.deepToString((Object[]) data) : data));
    }

    @Override
    public void setReturnData(Object data) {
        returnDataToParent(data);
    }

    @Override
    public void close() {
        closed = true;
        record("close");
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable(" + enable + ", " + String.join(",", keys) + ")");
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        record("setEnable(" + enable + ", row " + row + ", " + String.join(",", keys) + ")");
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible(" + visible + ", " + String.join(",", keys) + ")");
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        record("setStatus(" + status + ")");
    }

    /**
     * updateView does nothing in this stub, while the host's updateView sends the model's current
     * values to the client page; both overloads below are empty as well.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        record("invokeOperation: " + operateKey);
        // With no operations function set, this stub returns an empty OperationResult and runs
        // nothing, unlike the host, which carries out the operation.
        return operations == null ? new OperationResult() : operations.apply(operateKey, option);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void cacheFormShowParameter() {
    }

    /**
     * showLoading and hideLoading have empty bodies here, so no loading mask is shown, unlike in
     * the host.
     */
    @Override
    public void showLoading(LocaleString text) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void openUrl(String url) {
        record("openUrl: " + url);
    }

    @Override
    public void download(String url) {
        record("download: " + url);
    }

    @Override
    public void setFormTitle(ILocaleString title) {
        record("setFormTitle: " + title);
    }

    @Override
    public void addClientCallBack(String actionId, int milliseconds) {
        record("addClientCallBack: " + actionId);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selectedRows;
    }

    @Override
    public Object getFocusRowPkId() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRow() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    @Override
    public void refresh() {
        record("refresh");
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    @Override
    public ListShowParameter getListShowParameter() {
        return parameter instanceof ListShowParameter ? (ListShowParameter) parameter : null;
    }
}
