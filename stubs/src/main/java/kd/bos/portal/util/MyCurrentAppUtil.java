// Stand-in for the portal's "my current app": the user's last opened app, kept in the app cache.
package kd.bos.portal.util;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;

public class MyCurrentAppUtil {
    public static void putMyCurrentAppCache(String appId) {
        AppCache.get("portal_mycurrentapp").put(RequestContext.get().getUserId(), appId);
    }
}
