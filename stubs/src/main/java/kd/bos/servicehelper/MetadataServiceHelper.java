// Stand-in for the platform's metadata service: entity types from standin.Meta.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {
    public static DynamicObjectType getDataEntityType(String entity) {
        return DynamicObjectType.of(entity);
    }
}
