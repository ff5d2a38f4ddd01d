// Stand-in for the host platform (kd.bos): the base of a form's data model, with the batch row
// creation built on the model's own row and value methods.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** The entity type the host cached for the model; cleared, it is asked of the plug-ins again. */
    protected kd.bos.entity.MainEntityType mainEntityType;

    /** Creates one entry row per row of the setter and sets its values; returns the new row indexes. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] out = new int[setter.getCount()];
        for (int r = 0; r < setter.getCount(); r++) {
            int index = createNewEntryRow(entry);
            for (String field : setter.getFields()) {
                setValue(field, setter.getValue(field, r), index);
            }
            out[r] = index;
        }
        return out;
    }
}
