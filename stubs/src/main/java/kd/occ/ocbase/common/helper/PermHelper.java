// Stand-in for the suite's permission helper: answers from the store's permission rows (perm_userperm: user, app, form, permitem).
package kd.occ.ocbase.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermHelper {
    public static boolean isAuthorized(long userId, String appId, String formId, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("form", "=", formId).and("permitem", "=", permItem);
        return QueryServiceHelper.exists("perm_userperm", filter.toArray());
    }

    public static Set<String> getAuthorizedFormIdList(long userId, String appId, String permItem) {
        QFilter filter = new QFilter("user", "=", userId).and("app", "=", appId).and("permitem", "=", permItem);
        Set<String> forms = new HashSet<>();
        QueryServiceHelper.query("perm_userperm", "form", filter.toArray()).forEach(r -> forms.add(r.getString("form")));
        return forms;
    }
}
