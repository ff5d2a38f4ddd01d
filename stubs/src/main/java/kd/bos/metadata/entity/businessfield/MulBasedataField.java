// Stand-in for the host platform (kd.bos): a multi-select base data field of an entity's design metadata.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
