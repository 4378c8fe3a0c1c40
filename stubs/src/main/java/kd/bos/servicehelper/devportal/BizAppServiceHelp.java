// Stand-in for the platform's app service: the app whose home page is the form.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNum) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new QFilter("homenum", "=", formNum).toArray());
        return app == null ? null : app.getString("id");
    }
}
