// Stand-in for the platform's data set: rows in memory, sortable, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Map<String, Object>> rows;
    private int pos;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public static DataSet of(List<DynamicObject> objects) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : objects) {
            Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            m.putAll(o.values);
            rows.add(m);
        }
        return new DataSet(rows);
    }

    public DataSet orderBy(String[] orderBys) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        sorted.sort(comparator(orderBys));
        return new DataSet(sorted);
    }

    private static java.util.Comparator<Map<String, Object>> comparator(String[] orderBys) {
        java.util.Comparator<Map<String, Object>> cmp = (x, y) -> 0;
        for (String ob : orderBys) {
            String[] pa = ob.trim().split("\\s+");
            java.util.Comparator<Map<String, Object>> c = (x, y) -> Store.compare(x.get(pa[0]), y.get(pa[0]));
            cmp = cmp.thenComparing(pa.length > 1 && pa[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        return cmp;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rows.get(pos++));
    }

    /**
     * Does nothing in this stub, while the platform's data set releases its resources on close.
     */
    @Override
    public void close() {
    }
}
