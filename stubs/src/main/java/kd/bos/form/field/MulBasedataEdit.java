// Stand-in for the host platform (kd.bos): the edit control of a multi-select base data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    private kd.bos.entity.datamodel.IDataModel model;

    /** A control built by a plug-in is bound to the page's model. */
    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.model = model;
    }

    @Override
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return model != null ? model : super.getModel();
    }
}
