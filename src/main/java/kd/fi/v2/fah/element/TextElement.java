/*
 * Holds a text field's settings beyond the inherited name, caption and entry name: required input,
 * maximum length and edit style. Every constructor chains to the three-argument one, so any
 * setting a constructor does not take stays at its default of false, 0 or 0. No constructor sets
 * both a length and an edit style.
 */
package kd.fi.v2.fah.element;

/**
 * A text column added to an entry at run time.
 */
public class TextElement extends FieldElement {
    private static final long serialVersionUID = 1L;

    public TextElement(String name, String caption, String entryName) {
        super(name, caption, entryName);
    }

    private boolean mustInput;
    private int maxLength;
    private int editStyle;

    public TextElement(String name, String caption, String entryName, boolean mustInput) {
        this(name, caption, entryName);
        this.mustInput = mustInput;
    }

    public TextElement(String name, String caption, String entryName, boolean mustInput, int maxLength) {
        this(name, caption, entryName, mustInput);
        this.maxLength = maxLength;
    }

    /** editStyle 1: the text is set by clicking (a dialog), not typed. */
    public TextElement(String name, String caption, String entryName, int editStyle) {
        this(name, caption, entryName);
        this.editStyle = editStyle;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getEditStyle() {
        return editStyle;
    }

    /**
     * Gives String as the field's value type.
     */
    @Override
    protected Class<?> valueType() {
        return String.class;
    }
}
