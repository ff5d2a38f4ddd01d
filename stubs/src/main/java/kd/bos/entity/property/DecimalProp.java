// Stand-in for the host platform (kd.bos): a decimal field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        super(null, java.math.BigDecimal.class);
    }
}
