// Stand-in for the channel portal's code-rule helper: whether a form numbers its bills by an enabled code rule
// (bos_coderule rows: billformid, enable).
package kd.occ.ocepfp.common.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleUtil {
    public static boolean isHaveCodeRule(String formId) {
        return QueryServiceHelper.exists("bos_coderule", new QFilter("billformid", "=", formId).and("enable", "=", "1").toArray());
    }
}
