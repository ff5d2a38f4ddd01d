package kd.fi.v2.fah.constant.enums.event;

/**
 * Outcome of the stage an event reached (its createstatus): succeeded, failed, or failed because
 * the program broke.
 */
public enum FahEventHeadStatusEnum {
    SUCCESS("2"),
    FAIL("3"),
    PROGRAM_EXCEPTION("4");

    private final String status;

    FahEventHeadStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /** The status of a stored code; null when none has it. */
    public static FahEventHeadStatusEnum getEventHeadStatusEnum(String status) {
        for (FahEventHeadStatusEnum e : values()) {
            if (e.status.equals(status)) {
                return e;
            }
        }
        return null;
    }
}
