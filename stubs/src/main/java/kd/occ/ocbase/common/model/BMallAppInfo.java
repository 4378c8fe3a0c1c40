// Stand-in for the suite's mall-app info: whether the page runs in the custom OCC portal (system property standin.portal=custom).
package kd.occ.ocbase.common.model;

public class BMallAppInfo {
    public static boolean isFromCustomOccPortal() {
        return "custom".equals(System.getProperty("standin.portal"));
    }
}
