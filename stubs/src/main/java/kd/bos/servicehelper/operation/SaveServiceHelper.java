// Stand-in for the platform's save service: stores the objects, giving new ones ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) Store.save(o);
        return objects;
    }

    public static Object[] save(IDataEntityType type, Object[] objects) {
        for (Object o : objects) Store.save((DynamicObject) o);
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}
