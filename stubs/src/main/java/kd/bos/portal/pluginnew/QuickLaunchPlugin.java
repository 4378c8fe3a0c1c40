// Stand-in for the portal's quick-launch card: its entries (config items) are kept in the page cache as nodeData.
package kd.bos.portal.pluginnew;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;

public class QuickLaunchPlugin extends AbstractCardPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("addbtn");
        for (String i : itemIndexes()) addClickListeners("iconap" + i);
    }

    @Override
    public void afterBindData(EventObject e) {
        getPageCache().put("nodeData", JSON.toJSONString(CardUtils.getDetailConfigMap(getAllConfigMap())));
    }
}
