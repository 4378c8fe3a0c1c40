// Stand-in for the channel portal's selection event: an operation (its key) or a row double-click, with its result.
package kd.occ.ocepfp.core.form.event;

import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class SelectionEvent extends ClientEvent {
    private OperationResult operationResult;

    public SelectionEvent(ExtDynamicView<?> view, String id) {
        super(view, id);
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
