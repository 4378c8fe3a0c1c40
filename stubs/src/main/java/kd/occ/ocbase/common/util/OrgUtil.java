// Stand-in for the suite's org helper, over bos_org rows (parent, fisaccounting, fiscompany): an org's accounting
// org and a department's company are the org itself or its nearest parent with that flag; 0 when there is none.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUtil {
    public static long getAccountOrg2Org(long orgId) {
        return up(orgId, "fisaccounting");
    }

    public static long initCompanyByDept(long deptId) {
        return up(deptId, "fiscompany");
    }

    private static long up(long orgId, String flag) {
        for (DynamicObject org = Store.loadRef("bos_org", orgId); org != null; org = Store.loadRef("bos_org", org.getLong("parent"))) {
            if (org.getBoolean(flag)) return org.getLong("id");
        }
        return 0;
    }
}
