/*
 * Models an entry grid whose column list is rebuilt at run time. The list starts with one plain
 * control per column of the design metadata given through setAp, followed by the control of each
 * added element in list order. getControl builds a new grid, while build refills the grid already
 * on the view and then asks the view to update it. registerProp adds fields only for the added
 * elements.
 */
package kd.fi.v2.fah.element;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;

/**
 * An entry whose columns are partly added at run time: the columns of its design metadata (ap)
 * followed by the added elements.
 */
public class EntryElement extends Element {
    private static final long serialVersionUID = 1L;

    private final boolean showSeq;
    private final boolean multiSelect;
    private boolean splitPage;
    private List<Element> items = new ArrayList<>();
    /**
     * Transient, so it is not serialized; while it is null, grids get only the added columns.
     */
    private transient EntryAp ap;

    public EntryElement(String name, boolean showSeq, boolean multiSelect) {
        super(name);
        this.showSeq = showSeq;
        this.multiSelect = multiSelect;
    }

    public EntryElement(String name) {
        this(name, false, false);
    }

    public List<Element> getItems() {
        return items;
    }

    public void setItems(List<Element> items) {
        this.items = items;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isShowSeq() {
        return showSeq;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setAp(EntryAp ap) {
        this.ap = ap;
    }

    @Override
    public Control getControl(IFormView view) {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getName());
        grid.setView(view);
        grid.setSplitPage(splitPage);
        addColumns(grid, view);
        return grid;
    }

    private void addColumns(EntryGrid grid, IFormView view) {
        // Clearing first keeps repeated builds from appending the same columns twice.
        grid.getItems().clear();
        if (ap != null) {
            for (ControlAp<?> column : ap.getItems()) {
                // A design column gets a bare Control carrying only its key and view, not a typed
                // edit.
                Control c = new Control();
                c.setKey(column.getKey());
                c.setView(view);
                grid.getItems().add(c);
            }
        }
        for (Element item : items) {
            grid.getItems().add(item.getControl(view));
        }
    }

    /** Sets the entry's columns on the view's grid: those of its design metadata, then the added ones. */
    public void build(IFormView view) {
        Control control = view.getControl(getName());
        // If the view's control of this key is not an EntryGrid, its columns are left as they are,
        // but the view is still updated.
        if (control instanceof EntryGrid) {
            ((EntryGrid) control).setSplitPage(splitPage);
            addColumns((EntryGrid) control, view);
        }
        view.updateView(getName());
    }

    /** Adds the fields of the added columns to the entry's type. */
    public void registerEntryProp(EntryType entryType) {
        // Delegates to registerProp; a FieldElement skips a field whose name the type already has,
        // so a second call adds nothing for those columns.
        registerProp(entryType);
    }

    @Override
    public void registerProp(DynamicObjectType type) {
        for (Element item : items) {
            item.registerProp(type);
        }
    }
}
