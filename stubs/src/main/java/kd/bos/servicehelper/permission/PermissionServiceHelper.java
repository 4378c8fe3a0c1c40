// Stand-in for the platform's permission service: administrators are the bos_user rows with isadmin set.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.AdminType;
import standin.Store;

public class PermissionServiceHelper {
    public static boolean isAdminUser(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user != null && user.getBoolean("isadmin");
    }

    public static boolean isAdminUser(long userId, AdminType type) {
        return isAdminUser(userId);
    }
}
