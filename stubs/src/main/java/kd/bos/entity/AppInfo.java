// Stand-in for the platform's runtime app info: a bos_devportal_bizapp row (id, number, name, homenum, alluserapp).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final DynamicObject row;

    public AppInfo(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    public String getNumber() {
        return row.getString("number");
    }

    public LocaleString getName() {
        return new LocaleString(row.getString("name"));
    }

    public String getHomeNum() {
        return row.getString("homenum");
    }

    public boolean isAllUserApp() {
        return row.getBoolean("alluserapp");
    }
}
