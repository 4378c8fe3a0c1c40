// Stand-in for the channel portal's close event: "selections" in the event params when rows were chosen.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class CloseEvent extends ClientEvent {
    public CloseEvent(ExtDynamicView<?> view) {
        super(view, view.getViewId());
    }
}
