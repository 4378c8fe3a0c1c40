// Stand-in for the portal's avatar helper: the current user's picture.
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class ImageUtil {
    public static String getCurrentUserAvatarPath(boolean fullUrl) {
        DynamicObject user = Store.load("bos_user", RequestContext.get().getCurrUserId());
        return user == null ? null : user.getString("picturefield");
    }
}
