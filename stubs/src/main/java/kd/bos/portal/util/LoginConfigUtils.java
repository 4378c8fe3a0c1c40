// Stand-in for the portal's login configuration switch: on when the tenant has login configuration rows (bas_loginconfig).
package kd.bos.portal.util;

import standin.Store;

public class LoginConfigUtils {
    public static boolean isEnableLoginConfig() {
        return !Store.table("bas_loginconfig").isEmpty();
    }
}
