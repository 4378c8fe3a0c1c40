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

    /** the table alias ids are generated for: the name here */
    public String getAlias() {
        return meta.name;
    }

    /** the declared properties (fields, references, entries) by name */
    public DynamicPropertyCollection getProperties() {
        return new DynamicPropertyCollection(meta);
    }
}
