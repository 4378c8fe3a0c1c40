// Stand-in for the channel portal's message-box callback: the action key and the values put on it.
package kd.occ.ocepfp.common.entity;

import java.util.HashMap;

public class CallBackArgu extends HashMap<String, Object> {
    private String actionKey;

    public CallBackArgu() {
    }

    public CallBackArgu(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }
}
