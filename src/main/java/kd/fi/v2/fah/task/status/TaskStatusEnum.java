package kd.fi.v2.fah.task.status;

/**
 * Status of a background task, with the code stored in its status column.
 */
public enum TaskStatusEnum {
    WAIN(1),
    COMPLETED(2),
    FAILURE(3);

    private final int code;

    TaskStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The status of a stored code; null when none has it. */
    public static TaskStatusEnum getTaskStatusEnumByCode(int code) {
        for (TaskStatusEnum status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}
