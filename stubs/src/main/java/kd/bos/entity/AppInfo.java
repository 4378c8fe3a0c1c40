// Stand-in for the platform's runtime app info: a bos_devportal_bizapp row (id, number, name).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class AppInfo {
    private final DynamicObject row;

    public AppInfo(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }
}
