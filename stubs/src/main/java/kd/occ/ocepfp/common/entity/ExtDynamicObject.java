// Stand-in for the channel portal's map-like object (open params, radio options): keys without regard to case,
// typed reads that parse text and give 0 / null when the key is missing.
package kd.occ.ocepfp.common.entity;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import standin.Store;

public class ExtDynamicObject extends TreeMap<String, Object> {
    public ExtDynamicObject() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public ExtDynamicObject(Map<String, Object> values) {
        this();
        putAll(values);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    public long getLong(String key) {
        return Store.toLong(get(key));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null || "".equals(v) ? null : new BigDecimal(v.toString());
    }
}
