// Stand-in for the platform's session: page caches kept by key, and the open views by page id.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import standin.Forms;

public class SessionManager {
    private static SessionManager current = new SessionManager();
    private final Map<String, IPageCache> pageCaches = new HashMap<>();

    public static SessionManager getCurrent() {
        return current;
    }

    public static void reset() {
        current = new SessionManager();
    }

    public IPageCache getPageCache(String key) {
        return pageCaches.computeIfAbsent(key, k -> new IPageCache());
    }

    public IFormView getViewNoPlugin(String pageId) {
        for (IFormView v : Forms.OPEN) if (v.getPageId().equals(pageId)) return v;
        return null;
    }
}
