// Stand-in for the platform's field metadata: the field's kind is kept.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    /**
     * Only the field's class name is kept here, unlike the platform, which keeps the field.
     */
    public void setField(Object field) {
        control.put("field", field.getClass().getSimpleName());
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
    }
}
