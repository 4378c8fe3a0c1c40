// Stand-in for the platform's app metadata: apps (bos_devportal_bizapp) and their menus (bos_devportal_appmenu,
// bizapp = app number) from the stand-in store, menus in stored order.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppMetadataCache {
    /** the app by number, or by id */
    public static AppInfo getAppInfo(String appNumber) {
        QFilter filter = new QFilter("number", "=", appNumber);
        if (appNumber != null && appNumber.matches("\\d+")) filter.or("id", "=", Long.parseLong(appNumber));
        List<DynamicObject> rows = Store.find("bos_devportal_bizapp", filter.toArray());
        return rows.isEmpty() ? null : new AppInfo(rows.get(0));
    }

    public static String getAppNumberById(String appId) {
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        String number = getAppNumberById(appId);
        return Store.find("bos_devportal_appmenu", new QFilter("bizapp", "=", number == null ? appId : number).toArray()).stream().map(AppMenuInfo::new).toList();
    }

    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        return getAppMenusInfoByAppId(appNumber).stream().filter(m -> m.getId().equals(menuId)).findFirst().orElse(null);
    }
}
