// Stand-in for the platform's user service: bos_user rows (the name as a multi-language value); avatars are the
// users' picturefield; departments the user's entryentity.dpt.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class UserServiceHelper {
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, Object options) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject user = Store.load("bos_user", id);
            if (user == null) continue;
            Map<String, Object> m = new HashMap<>();
            for (String f : fields) m.put(f, f.equals("name") ? new kd.bos.dataentity.entity.OrmLocaleValue(user.getString("name")) : user.get(f));
            users.add(m);
        }
        return users;
    }

    /**
     * isFullPath is ignored in this stub: the stored picturefield comes back as it is, where the
     * platform builds a full url when it is true.
     */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isFullPath) {
        Map<Long, String> paths = new HashMap<>();
        for (Long id : userIds) {
            DynamicObject user = Store.load("bos_user", id);
            if (user != null && user.getString("picturefield") != null) paths.put(id, user.getString("picturefield"));
        }
        return paths;
    }

    public static List<Long> getAllDepartmentByUserId(long userId) {
        List<Long> depts = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt", new QFilter("id", "=", userId).toArray())) {
            if (row.getLong("entryentity.dpt") != 0) depts.add(row.getLong("entryentity.dpt"));
        }
        return depts;
    }
}
