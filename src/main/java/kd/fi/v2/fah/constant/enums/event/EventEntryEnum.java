package kd.fi.v2.fah.constant.enums.event;

/**
 * The entries of the event rule page: its event lines and each line's business dimensions.
 */
public enum EventEntryEnum {
    LINE("evtrule_line"),
    DIM("dimextract");

    private final String number;

    EventEntryEnum(String number) {
        this.number = number;
    }

    /** The key of the entry on the page. */
    public String getNumber() {
        return number;
    }
}
