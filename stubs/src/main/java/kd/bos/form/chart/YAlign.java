// Stand-in for the host platform (kd.bos): vertical alignment of a chart part.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
