// Stand-in for the host platform (kd.bos): a text field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
    private int maxLength;
    private int minLength;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    private String id;
    private int editStyle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** 0: plain edit, 1: edit with a button that opens a dialog. */
    public int getEditStyle() {
        return editStyle;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }
}
