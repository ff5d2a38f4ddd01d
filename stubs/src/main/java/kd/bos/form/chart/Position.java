// Stand-in for the host platform (kd.bos): where a chart part sits.
package kd.bos.form.chart;

public enum Position {
    top, bottom, left, right, inside, insideTopLeft, insideTopRight, insideBottomLeft, insideBottomRight
}
