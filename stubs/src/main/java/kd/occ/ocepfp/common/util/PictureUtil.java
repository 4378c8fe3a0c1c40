// Stand-in for the channel portal's picture helper: a stored picture path as a full url.
package kd.occ.ocepfp.common.util;

import kd.bos.url.UrlService;

public class PictureUtil {
    public static String getServerPictureUrl(String path) {
        return StringUtil.isNull(path) ? path : UrlService.getImageFullUrl(path);
    }
}
