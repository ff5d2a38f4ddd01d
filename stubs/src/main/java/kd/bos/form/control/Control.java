// Stand-in for the host platform (kd.bos): a control of a form, known by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<EventListener> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public List<EventListener> getListeners() {
        return listeners;
    }

    /** Records a call the plug-in made on this control in the view's record. */
    protected void record(String call) {
        if (view instanceof kd.bos.standin.Recording) {
            ((kd.bos.standin.Recording) view).record(key + "." + call);
        }
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        record("setCaption(" + caption + ")");
    }
}
