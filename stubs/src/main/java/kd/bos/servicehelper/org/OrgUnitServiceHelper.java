// Stand-in for the platform's org service over bos_org rows (parent, fiscompany): an org's superiors up the parent
// chain, and its company: the org itself or its nearest superior flagged fiscompany.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {
    /** the org's superiors, nearest first */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject org = Store.loadRef("bos_org", orgId); org != null && org.getLong("parent") != 0 && !out.contains(org.getLong("parent"));
                org = Store.loadRef("bos_org", org.getLong("parent"))) {
            out.add(org.getLong("parent"));
        }
        return out;
    }

    /** {id, name} of the org's company, empty when none */
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeAdmin, boolean includeSelf) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicObject org = Store.loadRef("bos_org", orgId); org != null; org = Store.loadRef("bos_org", org.getLong("parent"))) {
            if (org.getBoolean("fiscompany")) {
                map.put("id", org.getPkValue());
                map.put("name", org.getString("name"));
                break;
            }
        }
        return map;
    }
}
