// Stand-in for the host platform (kd.bos): a multi-line code/text editor control of a form.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        record("setText: " + text);
    }
}
