// Stand-in for the platform's property list of an entity: the fields its metadata declares or its stored rows carry.
package kd.bos.dataentity.metadata.dynamicobject;

import standin.Meta;
import standin.Store;

public class DynamicPropertyCollection {
    private final Meta meta;

    public DynamicPropertyCollection(Meta meta) {
        this.meta = meta;
    }

    public boolean containsKey(String key) {
        com.alibaba.fastjson.JSONObject fields = meta.json.getJSONObject("fields");
        return meta.ref(key) != null || meta.entry(key) != null || fields != null && fields.keySet().stream().anyMatch(key::equalsIgnoreCase)
                || Store.table(meta.entity()).values().stream().anyMatch(o -> o.values.containsKey(key));
    }
}
