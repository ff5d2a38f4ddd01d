// Stand-in for the host platform (kd.bos): what a plug-in asks of the page it runs in.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    <T extends Control> T getControl(String key);

    /** The control of the field in a row of an entry's flex panel; each row has its own. */
    default <T extends Control> T getFlexControl(String key, int row) {
        return getControl(key);
    }

    <T> T getService(Class<T> type);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer delay);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A confirmation whose answer no one waits for. */
    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, (ConfirmCallBackListener) null);
    }

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    /** A confirmation with its own button captions and a value handed back with the answer. */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                             ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps, String customVaule) {
        showConfirm(message, detail, options, types, listener);
    }

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String title);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void sendFormAction(IFormView view);

    void cacheFormShowParameter();

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    void openUrl(String url);

    void download(String url);

    void setFormTitle(kd.bos.dataentity.entity.ILocaleString title);

    void addClientCallBack(String actionId, int milliseconds);

    void setReturnData(Object data);

    /** Changes the client metadata of a control (e.g. its colour "fc"). */
    default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) {
        if (this instanceof kd.bos.standin.Recording) {
            ((kd.bos.standin.Recording) this).record("updateControlMetadata(" + key + ", " + metadata + ")");
        }
    }

    /** Controls whose creation a plug-in takes over (onGetControl). */
    default void addCustomControls(String... keys) {
    }

    /** The root container of the form's controls. */
    default kd.bos.form.control.Control getRootControl() {
        return new kd.bos.form.container.FormRoot();
    }

    /** A confirmation with its own button captions (result value to caption). */
    default void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                             ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, types, listener);
    }
}
