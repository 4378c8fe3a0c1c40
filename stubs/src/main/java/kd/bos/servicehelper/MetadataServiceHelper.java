// Stand-in for the platform's metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(Meta.of(entity));
    }
}
