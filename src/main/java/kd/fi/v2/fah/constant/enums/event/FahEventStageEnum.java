package kd.fi.v2.fah.constant.enums.event;

/**
 * How far an event got when it was created: its head, its lines, its subledger entries, its
 * general ledger voucher. The code is stored in the event's createstage.
 */
public enum FahEventStageEnum {
    CREATING_EVENT_HEAD("1"),
    CREATING_EVENT_LINE("2"),
    CREATING_SL("3"),
    CREATING_GL("4");

    private final String stage;

    FahEventStageEnum(String stage) {
        this.stage = stage;
    }

    public String getStage() {
        return stage;
    }

    /** The stage of a stored code; null when none has it. */
    public static FahEventStageEnum getEventStageEnum(String stage) {
        for (FahEventStageEnum e : values()) {
            if (e.stage.equals(stage)) {
                return e;
            }
        }
        return null;
    }
}
