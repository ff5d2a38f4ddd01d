// Stand-in for the host platform (kd.bos): a check box field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        super(null, Boolean.class);
    }
}
