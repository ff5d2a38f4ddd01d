// Stand-in for the host platform (kd.bos): a bar series of a chart, with its data and properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarSeries {
    private final String name;
    private String barWidth;
    private int animationDuration;
    private Number[] data = new Number[0];
    private Label label;
    private final Map<String, Object> props = new LinkedHashMap<>();
    private final List<List<Object>> funcPaths = new ArrayList<>();

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public String getBarWidth() {
        return barWidth;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public int getAnimationDuration() {
        return animationDuration;
    }

    public void setData(Number[] data) {
        this.data = data == null ? new Number[0] : data.clone();
    }

    public Number[] getData() {
        return data.clone();
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    /** Marks a property path whose value the client runs as script. */
    public void addFuncPath(List<Object> path) {
        funcPaths.add(path);
    }

    public List<List<Object>> getFuncPaths() {
        return funcPaths;
    }

    @Override
    public String toString() {
        return name + "=" + Arrays.toString(data);
    }
}
