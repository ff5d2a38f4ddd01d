package kd.fi.v2.fah.constant.enums;

/**
 * Which app an external data model belongs to: the old accounting integration app or the new
 * accounting event library, stored as "0" or "1" in appversion.
 */
public enum AppVersionEnum {
    OLD_APP((byte) 0),
    NEW_APP((byte) 1);

    private final byte code;

    AppVersionEnum(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
