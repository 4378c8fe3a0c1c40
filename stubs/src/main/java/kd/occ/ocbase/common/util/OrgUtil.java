// Stand-in for the suite's org helper: the accounting org (company) of an org, 0 when none.
package kd.occ.ocbase.common.util;

import java.util.Map;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import standin.Store;

public class OrgUtil {
    public static long getAccountOrg2Org(long orgId) {
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
        return Store.toLong(company.get("id"));
    }
}
