// Stand-in for the host platform (kd.bos): a text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp implements Cloneable {
    public TextProp() {
        super(null, String.class);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
