package kd.fi.v2.fah.constant.enums.task;

/**
 * The kinds of background tasks whose runs are logged, with the code stored in the task log.
 */
public enum BackgroundTaskTypeEnum {
    Ext_DataModel_Migration_Export(11),
    Ext_DataModel_Migration_Import(12);

    private final int value;

    BackgroundTaskTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The code as text, as the task log's type column holds it. */
    public String getStringValue() {
        return String.valueOf(value);
    }
}
