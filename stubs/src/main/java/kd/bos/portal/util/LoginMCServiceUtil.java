// Stand-in for the portal's management-centre data: the stand-in host has no management centre, so no data.
package kd.bos.portal.util;

public class LoginMCServiceUtil {
    public static String getMcData(String key) {
        return null;
    }
}
