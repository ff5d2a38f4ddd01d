package kd.fi.v2.fah.element;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * A control added to a form at run time (a column of an entry, or the entry itself), with the
 * field it shows.
 */
public abstract class Element implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    protected Element(String name) {
        this.name = name;
    }

    private boolean visible = true;
    private String flexFieldType;

    /** Whether the column is shown. */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** The flexible field type of the column ("2" for a condition field of a dispatch scheme). */
    public String getFlexFieldType() {
        return flexFieldType;
    }

    public void setFlexFieldType(String flexFieldType) {
        this.flexFieldType = flexFieldType;
    }

    /** The key of the control and of its field. */
    public String getName() {
        return name;
    }

    /** The runtime control of the element on the view. */
    public abstract Control getControl(IFormView view);

    /** Adds the element's field to the entity type (an entry's type for a column). */
    public abstract void registerProp(DynamicObjectType type);
}
