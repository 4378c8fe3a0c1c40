// Stand-in for the platform's service dispatch: a BOS service call is recorded; a business service calls the stand-in
// of the app's service, the static method of that name on kd.occ.<app>.service.<service>.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;

import standin.Forms;

public class DispatchServiceHelper {
    public static Object invokeBOSService(String app, String service, String method, Object... args) {
        Forms.LOG.add("service " + app + "." + service + "." + method + " " + JSON.toJSONString(Arrays.asList(args)));
        return null;
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        try {
            for (Method m : Class.forName("kd.occ." + appId + ".service." + serviceName).getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) return m.invoke(null, paras);
            }
            throw new IllegalStateException("no service " + appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
