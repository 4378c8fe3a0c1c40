// Stand-in for the portal's main page: the client callback openApp (an app number) opens the app's home page in a
// tab of the main page (page id <app number><main page id>) unless open, counting the tabs; and the new-user guide data.
package kd.bos.portal.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

public class MainPagePlugin extends AbstractFormPlugin {
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (!"openApp".equals(e.getName())) return;
        AppInfo app = AppMetadataCache.getAppInfo((String) e.getParam());
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(app.getHomeNum());
        fsp.setAppId(app.getNumber());
        fsp.setPageId(app.getNumber() + getView().getPageId());
        if (SessionManager.getCurrent().getViewNoPlugin(fsp.getPageId()) != null) return;
        fsp.setParentFormId(getView().getFormShowParameter().getFormId());
        String count = getPageCache().get("homepage_tabap_count");
        getPageCache().put("homepage_tabap_count", String.valueOf(count == null ? 1 : Integer.parseInt(count) + 1));
        getView().showForm(fsp);
    }

    public static Map<String, Object> getHomepageGuideData(IFormView mainView) {
        Map<String, Object> guide = new HashMap<>();
        guide.put("pageId", mainView.getPageId());
        return guide;
    }
}
