// Stand-in for the host platform (kd.bos): an amount field property; controlPropName names its currency field.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    private String controlPropName;

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
