// Stand-in for the portal's activity messages: the request is recorded on the main page.
package kd.bos.portal.util;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class PortalMessageUtils {
    public static void showActivityMessageAsync(String mainPageId, String appNum) {
        IFormView main = SessionManager.getCurrent().getViewNoPlugin(mainPageId);
        if (main != null) main.record("activity messages of " + appNum);
    }
}
