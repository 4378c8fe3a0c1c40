// Stand-in for the platform's time service: the machine's clock.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static Date getCurrentSystemTime() {
        return new Date();
    }
}
