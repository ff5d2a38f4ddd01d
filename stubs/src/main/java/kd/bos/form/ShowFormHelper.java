// Stand-in for the host platform (kd.bos): builds the show parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /** The list of the entity's rows, as a selection list (single or multiple choice). */
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        p.setLookUp(true);
        p.setMultiSelect(multiSelect);
        return p;
    }
}
