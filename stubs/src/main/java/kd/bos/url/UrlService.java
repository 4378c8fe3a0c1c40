// Stand-in for the platform's url service.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getDomainContextUrl() {
        return RequestContext.get().getClientFullContextPath();
    }

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http")) return path;
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + path;
    }
}
