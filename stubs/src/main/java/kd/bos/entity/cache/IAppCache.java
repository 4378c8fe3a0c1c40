// Stand-in for the platform's app cache region.
package kd.bos.entity.cache;

import java.util.Map;

public class IAppCache {
    private final Map<String, Object> values;

    IAppCache(Map<String, Object> values) {
        this.values = values;
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }
}
