// Stand-in for the platform's client callback event.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private final String name;
    private final Object param;

    public ClientCallBackEvent(Object source, String name, Object param) {
        super(source);
        this.name = name;
        this.param = param;
    }

    public String getName() {
        return name;
    }

    public Object getParam() {
        return param;
    }
}
