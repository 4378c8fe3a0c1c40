// Stand-in for the portal's image url helper.
package kd.bos.portal.util;

import kd.bos.url.UrlService;

public class ImageUtil {
    /** the url without its version query (?v=...) */
    public static String removeVersion(String url) {
        return url == null ? null : url.replaceAll("\\?v=[^&]*$", "");
    }

    public static String getFullImageUrl(String url) {
        return UrlService.getImageFullUrl(removeVersion(url));
    }
}
