// Stand-in for the host platform (kd.bos): the style of a control in a form's design metadata.
package kd.bos.metadata.form;

public class Style {
    private Margin margin;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
