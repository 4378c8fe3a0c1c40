// Stand-in for the platform's entry row selection event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SelectRowsEvent extends EventObject {
    public SelectRowsEvent(Object source) {
        super(source);
    }
}
