// Stand-in for the platform's service dispatch: the call is recorded.
package kd.bos.servicehelper;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import standin.Forms;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        Forms.LOG.add("service " + app + "." + service + "." + method + " " + JSON.toJSONString(Arrays.asList(args)));
        return null;
    }
}
