// Stand-in for the portal's card helper: hidden menus are bos_devportal_appmenu rows with hidden set, the
// product black list those with black set.
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import standin.Store;

public class CardUtils {
    public static List<String> getHideMenus() {
        return menuIds(new QFilter("hidden", "=", true));
    }

    public static List<String> getProductBlackMenus(String appNumber) {
        return menuIds(new QFilter("black", "=", true).and("bizapp", "=", appNumber));
    }

    private static List<String> menuIds(QFilter filter) {
        List<String> ids = new ArrayList<>();
        Store.find("bos_devportal_appmenu", filter.toArray()).forEach(m -> ids.add(m.getString("id")));
        return ids;
    }
}
