package kd.fi.ai.enums;

/**
 * Whether external data is complete: committed, or sent in pages and still taking appended entry
 * rows. Stored in the paging field of ai_event.
 */
public enum EventPagingEnum {
    COMMIT("0"),
    NO_COMMIT("1");

    private final String status;

    EventPagingEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
