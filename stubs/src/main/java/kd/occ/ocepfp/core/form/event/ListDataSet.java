// Stand-in for the channel portal's page of list rows (the page and its size are the load event's).
package kd.occ.ocepfp.core.form.event;

public class ListDataSet<T> {
    private final T data;
    private final int total;

    public ListDataSet(int page, T data, int total, int pageSize) {
        this.data = data;
        this.total = total;
    }

    public T getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }
}
