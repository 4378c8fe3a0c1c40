// Stand-in for the portal framework's page of query rows.
package kd.occ.ocepfp.common.entity;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PageResult {
    private DynamicObjectCollection pageDatas;

    public DynamicObjectCollection getPageDatas() {
        return pageDatas;
    }

    public void setPageDatas(DynamicObjectCollection pageDatas) {
        this.pageDatas = pageDatas;
    }
}
