// Stand-in for the host platform (kd.bos): a field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

public class Field {
    private String key;

    public Field() {
    }

    public Field(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
