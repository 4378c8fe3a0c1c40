// Stand-in for the platform's entity type: display name ("name" in its metadata) and properties.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(Meta meta) {
        super(meta);
    }

    public LocaleString getDisplayName() {
        String name = meta.json.getString("name");
        return name == null ? null : new LocaleString(name);
    }
}
