// Stand-in for the platform's data-set row: a flat map of column values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

import standin.Store;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Long getLong(String key) {
        return values.get(key) == null ? null : Store.toLong(values.get(key));
    }

    public String getString(String key) {
        return values.get(key) == null ? null : values.get(key).toString();
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = values.get(key);
        return v == null ? null : new BigDecimal(v.toString());
    }
}
