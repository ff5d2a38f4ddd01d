package kd.fi.v2.fah.element;

/**
 * A check box column added to an entry at run time.
 */
public class BooleanElement extends FieldElement {
    private static final long serialVersionUID = 1L;

    public BooleanElement(String name, String caption, String entryName) {
        super(name, caption, entryName);
    }

    @Override
    protected Class<?> valueType() {
        return Boolean.class;
    }
}
