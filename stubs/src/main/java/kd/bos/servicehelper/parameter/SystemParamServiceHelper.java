// Stand-in for the platform's system parameter service: app parameters are bos_appparam rows (app, org, key, value).
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class SystemParamServiceHelper {
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        QFilter filter = new QFilter("app", "=", param.getAppId()).and("org", "=", param.getOrgId()).and("key", "=", key);
        List<DynamicObject> rows = Store.find("bos_appparam", filter.toArray());
        return rows.isEmpty() ? null : rows.get(0).get("value");
    }
}
