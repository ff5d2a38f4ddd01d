// Stand-in for the host platform (kd.bos): horizontal alignment of a chart part.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
