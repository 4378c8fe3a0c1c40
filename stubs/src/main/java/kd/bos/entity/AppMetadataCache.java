// Stand-in for the platform's app metadata: apps (bos_devportal_bizapp) and their menus (bos_devportal_appmenu,
// bizapp = app number) from the stand-in store, menus in stored order.
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> rows = Store.find("bos_devportal_bizapp", new QFilter("number", "=", appNumber).toArray());
        return rows.isEmpty() ? null : new AppInfo(rows.get(0));
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appNumber) {
        return Store.find("bos_devportal_appmenu", new QFilter("bizapp", "=", appNumber).toArray()).stream().map(AppMenuInfo::new).toList();
    }

    public static AppMenuInfo getAppMenuInfo(String appNumber, String menuId) {
        return getAppMenusInfoByAppId(appNumber).stream().filter(m -> m.getId().equals(menuId)).findFirst().orElse(null);
    }
}
