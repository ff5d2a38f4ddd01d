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
}
