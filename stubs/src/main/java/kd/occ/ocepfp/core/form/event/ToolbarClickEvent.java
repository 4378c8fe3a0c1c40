// Stand-in for the channel portal's click on a toolbar item.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class ToolbarClickEvent extends ClientEvent {
    public ToolbarClickEvent(ExtDynamicView<?> view, String id) {
        super(view, id);
    }
}
