// Stand-in for the platform's property list of an entity: the properties its metadata declares (fields, references,
// multi-references, entries) and the plain fields its stored rows carry, by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Meta;
import standin.Store;

public class DynamicPropertyCollection extends TreeMap<String, Object> {
    public DynamicPropertyCollection(Meta meta) {
        super(String.CASE_INSENSITIVE_ORDER);
        for (DynamicObject row : Store.table(meta.entity()).values()) putAll(row.values);
        for (String s : new String[] { "fields", "refs", "mrefs", "entries" }) {
            if (meta.json.getJSONObject(s) != null) putAll(meta.json.getJSONObject(s));
        }
    }
}
