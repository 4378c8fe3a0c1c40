// Stand-in for the platform's entity type: a name and its metadata (standin.Meta).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Meta;

public class DynamicObjectType implements IDataEntityType {
    public final Meta meta;

    public DynamicObjectType(Meta meta) {
        this.meta = meta;
    }

    public static DynamicObjectType of(String entity) {
        return new DynamicObjectType(Meta.of(entity));
    }

    @Override
    public String getName() {
        return meta.name;
    }

    /** the declared properties (fields, references, entries) by name */
    public java.util.Map<String, Object> getProperties() {
        java.util.Map<String, Object> props = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String s : new String[] { "fields", "refs", "mrefs", "entries" }) {
            if (meta.json.getJSONObject(s) != null) props.putAll(meta.json.getJSONObject(s));
        }
        return props;
    }
}
