// Stand-in for the portal's image url helper.
package kd.bos.portal.util;

import kd.bos.url.UrlService;

public class ImageUtil {
    /** the url without its version query (?v=...) */
    public static String removeVersion(String url) {
        return url == null ? null : url.replaceAll("\\?v=[^&]*$", "");
    }

    /** the current user's picture */
    public static String getCurrentUserAvatarPath(boolean fullUrl) {
        kd.bos.dataentity.entity.DynamicObject user = standin.Store.load("bos_user", kd.bos.context.RequestContext.get().getCurrUserId());
        return user == null ? null : user.getString("picturefield");
    }

    public static String getFullImageUrl(String url) {
        return UrlService.getImageFullUrl(removeVersion(url));
    }
}
