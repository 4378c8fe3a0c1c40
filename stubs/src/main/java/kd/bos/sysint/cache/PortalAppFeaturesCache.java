// Stand-in for the platform's "new feature" notes of apps: portal_appfeature rows (app, title, url, updatetime),
// and per user the closed ones (portal_userappfeature: user, app, flag, updatetime).
package kd.bos.sysint.cache;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PortalAppFeaturesCache {
    private DynamicObject feature(String app) {
        return BusinessDataServiceHelper.loadSingle("portal_appfeature", "title,url,updatetime", new QFilter("app", "=", app).toArray());
    }

    public boolean getUserAppFeatureFlag(Long userId, String app) {
        return feature(app) != null && !QueryServiceHelper.exists("portal_userappfeature",
                new QFilter("user", "=", userId).and("app", "=", app).and("flag", "=", false).toArray());
    }

    public Map<String, String> getAppFeatrue(String app) {
        DynamicObject f = feature(app);
        Map<String, String> m = new HashMap<>();
        m.put("id", f.getString("id"));
        m.put("url", f.getString("url"));
        m.put("title", f.getString("title"));
        return m;
    }

    public Date getAppFeatureLastUpdateTime(String app) {
        return feature(app).getDate("updatetime");
    }

    public void updateUserAppFeatureFlag(Long userId, String app, Boolean flag, Date updateTime) {
        DeleteServiceHelper.delete("portal_userappfeature", new QFilter("user", "=", userId).and("app", "=", app).toArray());
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("portal_userappfeature");
        row.set("user", userId);
        row.set("app", app);
        row.set("flag", flag);
        row.set("updatetime", updateTime);
        SaveServiceHelper.save(new DynamicObject[] { row });
    }
}
