// Stand-in for the channel portal's click on a control or a row button.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class ClickEvent extends ClientEvent {
    public ClickEvent(ExtDynamicView<?> view, String id) {
        super(view, id);
    }
}
