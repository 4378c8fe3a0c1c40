// Stand-in for the platform's org service over the store's org structure rows (bos_org_structure: org, parent) and
// orgs (bos_org: orgpattern, 1 = company).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class OrgUnitServiceHelper {
    /** the org's superiors in the structure, nearest first */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> out = new ArrayList<>();
        for (long id = parent(orgId); id != 0 && !out.contains(id); id = parent(id)) out.add(id);
        return out;
    }

    private static long parent(long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter("org", "=", orgId).toArray());
        return row == null ? 0 : row.getLong("parent");
    }

    /** the company the org belongs to: the org itself or its nearest superior of the company pattern; empty when none */
    public static Map<String, Object> getCompanyByOrg(long orgId, boolean includeAdmin, boolean includeSelf) {
        Map<String, Object> map = new HashMap<>();
        List<Long> orgs = new ArrayList<>(List.of(orgId));
        orgs.addAll(getAllSuperiorOrgs("01", orgId));
        for (long id : orgs) {
            DynamicObject org = Store.load("bos_org", id);
            if (org != null && org.getLong("orgpattern") == 1) {
                map.put("id", id);
                map.put("name", org.getString("name"));
                return map;
            }
        }
        return map;
    }
}
