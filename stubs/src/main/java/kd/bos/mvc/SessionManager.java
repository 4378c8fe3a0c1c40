// Stand-in for the platform's session: one per login, with the main page and the page caches by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;

public class SessionManager {
    private static SessionManager current;
    private final RequestContext context = RequestContext.get();
    private final Map<String, String> mainPageIds = new HashMap<>();
    private final Map<String, IPageCache> pageCaches = new HashMap<>();

    public static SessionManager getCurrent() {
        if (current == null || current.context != RequestContext.get()) current = new SessionManager();
        return current;
    }

    public void putMainPageId(String pageId, String mainPageId) {
        mainPageIds.put(pageId, mainPageId);
    }

    public IPageCache getPageCache(String pageId) {
        return pageCaches.computeIfAbsent(pageId, k -> new IPageCache());
    }
}
