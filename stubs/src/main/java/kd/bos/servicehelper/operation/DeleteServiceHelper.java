// Stand-in for the platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Store.find(entity, filters)) {
            Store.delete(entity, o.getPkValue());
            n++;
        }
        return n;
    }
}
