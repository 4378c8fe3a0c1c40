/*
 * Adds one to a channel announcement's view count. It loads the record, raises its scanqty field
 * and saves the record back.
 */
package kd.occ.ocbmall.business.announce;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 渠道公告
 */
public class AnnounceHelp {

    /**
     * 公告查看量加一
     */
    public static void incrSacnQty(long announceId) {
        DynamicObject announce = BusinessDataServiceHelper.loadSingle(announceId, "occbo_channelannoun");
        // An id with no record is ignored, so nothing is saved and no error is raised.
        if (announce != null) {
            announce.set("scanqty", announce.getInt("scanqty") + 1);
            SaveServiceHelper.save(new DynamicObject[]{announce});
        }
    }
}
