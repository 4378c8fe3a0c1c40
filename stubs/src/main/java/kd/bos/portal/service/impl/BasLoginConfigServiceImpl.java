// Stand-in for the portal's login configuration service: the tenant's login configuration is bas_loginconfig rows
// (key, localeid, value).
package kd.bos.portal.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import standin.Store;

public class BasLoginConfigServiceImpl implements IBasLoginConfigService {
    @Override
    public BasLoginConfigParam get(BasLoginConfigParam param) {
        QFilter filter = new QFilter("key", "=", param.getKey()).and("localeid", "=", param.getLocaleid());
        List<DynamicObject> rows = Store.find("bas_loginconfig", filter.toArray());
        param.setValue(rows.isEmpty() ? null : rows.get(0).getString("value"));
        return param;
    }
}
