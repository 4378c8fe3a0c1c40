// Stand-in for the platform's bar chart: axes and series are recorded.
package kd.bos.form.chart;

import java.util.Arrays;

import kd.bos.form.control.Control;

public class HistogramChart extends Control {
    public void createXAxis(String name, String[] categories) {
        state("x", name + " " + Arrays.toString(categories));
    }

    public void createYAxis(String name) {
        state("y", name);
    }

    public BarSeries createSeries(String name) {
        return new BarSeries(data -> state("series " + name, Arrays.toString(data)));
    }

    /**
     * This stub ignores its argument and records only a bound flag.
     */
    public void bindData(Object args) {
        state("bound", true);
    }
}
