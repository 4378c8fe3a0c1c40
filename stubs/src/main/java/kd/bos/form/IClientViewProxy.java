// Stand-in for the platform's client proxy: client actions are recorded on the view, not sent.
package kd.bos.form;

import java.util.Arrays;

import com.alibaba.fastjson.JSON;

public class IClientViewProxy {
    private final IFormView view;

    public IClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void addAction(String action, Object params) {
        view.record("action " + action + " " + JSON.toJSONString(params));
        if (action.equals("addClientCallBack")) view.addClientCallBack((String) ((java.util.Map<?, ?>) params).get("name"));
    }

    public void invokeControlMethod(String key, String method, Object... args) {
        view.record("invoke " + key + "." + method + " " + JSON.toJSONString(Arrays.asList(args)));
    }
}
