// Stand-in for the host platform (kd.bos): a text label of a form.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("setText: " + text);
    }
}
