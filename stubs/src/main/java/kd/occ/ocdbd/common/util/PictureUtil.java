// Stand-in for the suite's picture helper: a stored picture path as the server's download url.
package kd.occ.ocdbd.common.util;

import kd.bos.url.UrlService;

public class PictureUtil {
    public static String getServerPictureUrl(String path) {
        return UrlService.getImageFullUrl(path);
    }
}
