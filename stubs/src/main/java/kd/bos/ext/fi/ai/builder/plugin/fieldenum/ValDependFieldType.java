// Stand-in for the host platform (kd.bos.ext): where a voucher template field takes its value from.
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

public enum ValDependFieldType {
    Field,
    Formula
}
