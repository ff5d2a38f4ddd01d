// Stand-in for the host platform (kd.bos): a bar chart control. It keeps its axes and series;
// binding the data sends them to the client, which the view records.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public class HistogramChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();
    private final Map<String, Object> legendProps = new LinkedHashMap<>();
    private final Map<Position, String> margins = new LinkedHashMap<>();
    private boolean showLegend;
    private boolean showTooltip;
    private XAlign legendX;
    private YAlign legendY;

    public void clearData() {
        xAxes.clear();
        yAxes.clear();
        series.clear();
        record("clearData");
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public void setShowTooltip(boolean showTooltip) {
        this.showTooltip = showTooltip;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        this.legendX = x;
        this.legendY = y;
    }

    public void setLegendPropValue(String prop, Object value) {
        legendProps.put(prop, value);
    }

    public void setMargin(Position position, String value) {
        margins.put(position, value);
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<BarSeries> getSeries() {
        return series;
    }

    /** Sends the chart to the client: recorded as its categories and series. */
    public void bindData(BindingContext context) {
        List<String> categories = new ArrayList<>();
        for (Axis a : xAxes) {
            categories.addAll(a.getCategorys());
        }
        // The record keeps only the x categories, the series and the legend alignment. The y axes,
        // margins, tooltip flag and legend properties never appear in it, whereas the platform's
        // chart sends all of them to the client.
        record("bindData: x=" + categories + " " + series + (showLegend ? " legend " + legendX + "/" + legendY : ""));
    }
}
