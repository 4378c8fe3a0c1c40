// Stand-in for the platform's app cache: regions in memory, emptied when the host resets.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {
    public static final Map<String, Map<String, Object>> REGIONS = new HashMap<>();

    public static IAppCache get(String region) {
        return new IAppCache(REGIONS.computeIfAbsent(region, k -> new HashMap<>()));
    }
}
