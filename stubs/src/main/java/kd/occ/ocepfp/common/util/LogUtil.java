// Stand-in for the channel portal's log helper: writes to the platform log.
package kd.occ.ocepfp.common.util;

import kd.bos.logging.LogFactory;

public class LogUtil {
    public static void info(Class<?> cls, String msg, Throwable e) {
        LogFactory.getLog(cls).info(msg + " " + e);
    }
}
