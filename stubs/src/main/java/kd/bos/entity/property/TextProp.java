// Stand-in for the host platform (kd.bos): a text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        super(null, String.class);
    }
}
