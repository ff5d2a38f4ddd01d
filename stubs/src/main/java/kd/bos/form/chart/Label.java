// Stand-in for the host platform (kd.bos): the labels shown on a chart series.
package kd.bos.form.chart;

public class Label {
    private boolean show;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
