// Stand-in for the platform's permission service: administrators are bos_user rows with isadmin set.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }
}
