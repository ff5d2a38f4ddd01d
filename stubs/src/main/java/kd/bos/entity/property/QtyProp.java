// Stand-in for the host platform (kd.bos): a quantity field property; relatedUnit names its unit field.
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    private String relatedUnit;

    public String getRelatedUnit() {
        return relatedUnit;
    }

    public void setRelatedUnit(String relatedUnit) {
        this.relatedUnit = relatedUnit;
    }
}
