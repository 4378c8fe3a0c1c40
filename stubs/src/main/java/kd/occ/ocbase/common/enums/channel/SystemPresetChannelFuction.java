// Stand-in for the suite's preset channel functions: the id of the preset function row (ocdbd_channelfunction)
// that carries the function's number.
package kd.occ.ocbase.common.enums.channel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public enum SystemPresetChannelFuction {
    STORAGE;

    public long toLong() {
        DynamicObject row = QueryServiceHelper.queryOne("ocdbd_channelfunction", "id", new QFilter("number", "=", name()).toArray());
        return row == null ? 0L : row.getLong("id");
    }
}
