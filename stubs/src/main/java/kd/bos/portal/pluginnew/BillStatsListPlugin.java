// Stand-in for the portal's bill statistics card: the client asks for each item's number ("<index>_false") once the
// card is shown; a click on an item's number opens the bills behind it.
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;

public class BillStatsListPlugin extends AbstractCardPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("addbtn");
        for (String i : itemIndexes()) addClickListeners("iconap" + i, "dlabel" + i);
    }

    @Override
    public void afterBindData(EventObject e) {
        for (String i : itemIndexes()) getView().addClientCallBack(i + "_false", 0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void click(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        Map<String, String> item = key.startsWith("iconap") ? (Map<String, String>) CardUtils.getDetailConfigMap(getAllConfigMap()).get(key.substring(6)) : null;
        if (item != null) openBillListPage(item.get("appnum"), item.get("entityid"), item.get("schemeid"), item);
    }

    public void openBillListPage(String appNum, String entityNumber, String schemaId, Map<String, String> nodeInfo) {
    }
}
