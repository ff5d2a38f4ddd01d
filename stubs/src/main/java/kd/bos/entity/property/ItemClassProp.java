// Stand-in for the host platform (kd.bos): a multi-type base data field property; the entity it
// refers to is the one that its type field (typePropName, an ItemClassTypeProp) holds in the row.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
