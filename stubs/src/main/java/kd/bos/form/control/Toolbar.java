// Stand-in for the host platform (kd.bos): a toolbar whose item clicks plug-ins hear.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    /** Hears the files uploaded through the toolbar's import item. */
    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        listeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }

    /** Clicks an item as the user would: the item click listeners hear it. */
    public void itemClick(String itemKey, String operationKey) {
        for (Object l : new java.util.ArrayList<>(listeners)) {
            if (l instanceof ItemClickListener) {
                ((ItemClickListener) l).itemClick(new kd.bos.form.control.events.ItemClickEvent(this, itemKey, operationKey));
            }
        }
    }
}
