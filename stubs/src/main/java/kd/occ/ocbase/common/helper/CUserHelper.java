// Stand-in for the suite's channel-user helper: the channels the current user may act for (ocdbd_channeluser rows: user, channel).
package kd.occ.ocbase.common.helper;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CUserHelper {
    public static List<Long> getAuthorizedChannelIdList() {
        return Store.find("ocdbd_channeluser", new QFilter("user", "=", RequestContext.get().getCurrUserId()).toArray())
                .stream().map(r -> r.getLong("channel")).toList();
    }
}
