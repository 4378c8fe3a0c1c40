// Stand-in for the channel portal's data-change event: the field (its key as the platform names it, in lower case),
// its row (-1 on the header), new and old value.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class DataChangeEvent extends ClientEvent {
    private final int row;
    private final Object value;
    private final Object oldValue;

    public DataChangeEvent(ExtDynamicView<?> view, String id, int row, Object value, Object oldValue) {
        super(view, id.toLowerCase());
        this.row = row;
        this.value = value;
        this.oldValue = oldValue;
    }

    public int getRow() {
        return row;
    }

    public Object getValue() {
        return value;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
