// Stand-in for the host platform (kd.bos.ext): whether a voucher template field sits on the voucher's head or entries.
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

public enum VchTplFieldSort {
    Head,
    Entry
}
