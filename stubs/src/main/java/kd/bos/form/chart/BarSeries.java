// Stand-in for the platform's bar series.
package kd.bos.form.chart;

import java.util.function.Consumer;

public class BarSeries {
    private final Consumer<Number[]> sink;

    BarSeries(Consumer<Number[]> sink) {
        this.sink = sink;
    }

    public void setData(Number[] data) {
        sink.accept(data);
    }
}
