// Stand-in for the platform's app menu: a bos_devportal_appmenu row (id, bizapp number, parent menu or app id,
// name, formid, paramtype, params JSON, opentype, navivector).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private final DynamicObject row;

    public AppMenuInfo(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    public String getParentId() {
        return row.getString("parent");
    }

    public String getFormId() {
        return row.getString("formid");
    }

    public String getParams() {
        return row.getString("params");
    }

    public String getParamType() {
        return row.getString("paramtype");
    }

    public LocaleString getName() {
        return row.getString("name") == null ? null : new LocaleString(row.getString("name"));
    }

    public String getOpenType() {
        return row.getString("opentype");
    }

    public String getNaviVector() {
        return row.getString("navivector");
    }
}
