// Stand-in for the host platform (kd.bos): an axis of a chart, with its categories and properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private List<String> categorys = new ArrayList<>();
    private Position position;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
