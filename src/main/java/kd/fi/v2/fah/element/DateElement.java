package kd.fi.v2.fah.element;

/**
 * A date column added to an entry at run time.
 */
public class DateElement extends FieldElement {
    private static final long serialVersionUID = 1L;

    public DateElement(String name, String caption, String entryName) {
        super(name, caption, entryName);
    }

    @Override
    protected Class<?> valueType() {
        return java.util.Date.class;
    }
}
