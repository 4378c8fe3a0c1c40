// Stand-in for the channel portal's client event, the base of its events: the control or field id, the view's open
// params, the grid rows chosen and focused, the event params and the prevent-default flag.
package kd.occ.ocepfp.core.form.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.occ.ocepfp.common.entity.ExtDynamicObject;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class ClientEvent {
    protected final ExtDynamicView<?> view;
    private final String id;
    private boolean preventDefault;
    private final Map<String, Object> eventParam = new HashMap<>();
    /** rows the event is about (a double-clicked row, rows picked in a pop-up); else the grid's selection */
    public List<SelectedRow> rows;

    public ClientEvent(ExtDynamicView<?> view, String id) {
        this.view = view;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getViewId() {
        return view.getViewId();
    }

    public ExtDynamicObject getCustomParam() {
        return new ExtDynamicObject(view.getFormShowParameter().getCustomParams());
    }

    public Map<String, Object> getEventParam() {
        return eventParam;
    }

    public void setPreventDefault(boolean preventDefault) {
        this.preventDefault = preventDefault;
    }

    public boolean isPreventDefault() {
        return preventDefault;
    }

    public List<SelectedRow> getSelections() {
        return rows != null ? rows : view.selections(null);
    }

    public List<SelectedRow> getSelections(String entryKey) {
        return rows != null ? rows : view.selections(entryKey);
    }

    /** the focused grid row; row -1 when none is focused */
    public SelectedRow getCurrentRow() {
        SelectedRow row = view.currentRow(null);
        return row != null ? row : new SelectedRow(-1, null);
    }

    public SelectedRow getCurrentRow(String entryKey) {
        return view.currentRow(entryKey);
    }
}
