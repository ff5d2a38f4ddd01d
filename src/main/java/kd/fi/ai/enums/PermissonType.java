package kd.fi.ai.enums;

/**
 * Permission items checked by the accounting integration pages, by the id the permission service
 * knows them by.
 */
public enum PermissonType {
    VIEW("view"),
    NEW("47156aff000000ac"),
    DISABLE("disable"),
    ENABLE("enable"),
    APPLY_ORG("applyorg"),
    SHOW_CUSTOM_ORG("showcustomorg"),
    CREATEVOUCHER("createvoucher");

    private final String permId;

    PermissonType(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
