// Stand-in for the host platform (kd.bos): an integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        super(null, Integer.class);
    }
}
