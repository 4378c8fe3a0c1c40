// Stand-in for the platform's user service: avatars are the users' picturefield.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isFullPath) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = Store.load("bos_user", id);
            if (user != null && user.getString("picturefield") != null) paths.put(id, user.getString("picturefield"));
        }
        return paths;
    }
}
