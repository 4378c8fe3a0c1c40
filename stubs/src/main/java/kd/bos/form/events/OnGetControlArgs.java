// Stand-in for the platform's event raised when a control the form's metadata does not declare (a dynamic one) is asked for.
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {
    private final String key;

    public OnGetControlArgs(Object source, String key) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
