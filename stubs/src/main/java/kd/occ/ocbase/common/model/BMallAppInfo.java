// Stand-in for the suite's mall-app info: whether the page runs in the custom OCC portal or in the mall
// (system property standin.portal=custom / mall, set by the runner's portal command), and how pages open there.
package kd.occ.ocbase.common.model;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class BMallAppInfo {
    public static boolean isFromCustomOccPortal() {
        return "custom".equals(System.getProperty("standin.portal"));
    }

    public static boolean isFromMall(IFormView view) {
        return "mall".equals(System.getProperty("standin.portal"));
    }

    public static ShowType getShowType(ShowType showType) {
        return showType;
    }
}
