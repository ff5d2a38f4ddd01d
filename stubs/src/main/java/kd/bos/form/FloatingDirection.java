// Stand-in for the host platform (kd.bos): the corner a floating form grows from.
package kd.bos.form;

public enum FloatingDirection {
    TopLeft, TopRight, BottomLeft, BottomRight
}
