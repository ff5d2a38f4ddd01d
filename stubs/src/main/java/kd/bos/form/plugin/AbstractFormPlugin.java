// Stand-in for the host platform (kd.bos): the base of form plug-ins. The host calls these methods as
// the page opens and as the user acts; each does nothing until a plug-in overrides it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = view.getControl(key);
            if (c instanceof kd.bos.form.control.Toolbar) {
                ((kd.bos.form.control.Toolbar) c).addItemClickListener(this);
            }
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    /** A field's value is about to change. */
    public void beforePropertyChanged(PropertyChangedArgs e) {
    }

    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e) {
    }

    /** The model is about to create its new data. */
    public void createNewData(kd.bos.entity.datamodel.events.BizDataEventArgs e) {
    }

    /** The host's import has written one row of source data into the model. */
    public void afterImportData(kd.bos.entity.datamodel.events.ImportDataEventArgs e) {
    }

    public void afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e) {
    }

    public void beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void pageRelease(EventObject e) {
    }

    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    public void destory() {
    }

    public void clientCallBack(kd.bos.form.events.ClientCallBackEvent e) {
    }

    public void beforeAddRow(kd.bos.entity.datamodel.events.BeforeAddRowEventArgs e) {
    }

    /** The host creates a control; the plug-in may put its own in its place. */
    public void onGetControl(kd.bos.form.events.OnGetControlArgs e) {
    }

    /** The host loads the form's controls; the plug-in may add controls of its own. */
    public void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
    }
}
