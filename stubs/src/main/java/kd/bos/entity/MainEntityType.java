// Stand-in for the platform's main entity type: an entity type (name and metadata) that whole bills are loaded by.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(Meta meta) {
        super(meta);
    }
}
