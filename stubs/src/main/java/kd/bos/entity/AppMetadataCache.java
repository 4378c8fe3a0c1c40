// Stand-in for the platform's app metadata: apps (bos_devportal_bizapp) and their menus (bos_devportal_appmenu).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    /** the app by number, or by id */
    public static AppInfo getAppInfo(String app) {
        if (app == null) return null;
        QFilter filter = new QFilter("number", "=", app);
        if (app.matches("\\d+")) filter.or("id", "=", Long.parseLong(app));
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id,number", filter.toArray());
        return row == null ? null : new AppInfo(row);
    }

    public static String getAppNumberById(String appId) {
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String app) {
        AppInfo info = getAppInfo(app);
        List<AppMenuInfo> menus = new ArrayList<>();
        if (info == null) return menus;
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_devportal_appmenu", "id", new QFilter("bizapp", "=", info.getNumber()).toArray(), "id")) {
            menus.add(new AppMenuInfo(row));
        }
        return menus;
    }

    public static AppMenuInfo getAppMenuInfo(String app, String menuId) {
        for (AppMenuInfo menu : getAppMenusInfoByAppId(app)) if (menu.getId().equals(menuId)) return menu;
        return null;
    }
}
