// Stand-in for the suite's JSON helper (fastjson); whole numbers are read as long, as the platform's ids are.
package kd.occ.ocbase.common.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONReader;

public class JsonUtil {
    public static <T> T readValue(String json, Class<T> type) {
        return JSON.parseObject(json, type, JSONReader.Feature.UseLongForInts);
    }

    public static String toString(Object value) {
        return JSON.toJSONString(value);
    }
}
