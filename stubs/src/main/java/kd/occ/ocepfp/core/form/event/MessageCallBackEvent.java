// Stand-in for the channel portal's message-box answer: the action key, the result ("1" yes, "0" no) and the
// CallBackArgu's values under "messageback".
package kd.occ.ocepfp.core.form.event;

import kd.bos.entity.operate.result.OperationResult;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class MessageCallBackEvent extends ClientEvent {
    private final String result;
    private OperationResult operationResult;

    public MessageCallBackEvent(ExtDynamicView<?> view, CallBackArgu argu, String result) {
        super(view, argu.getActionKey());
        this.result = result;
        getEventParam().put("messageback", argu);
    }

    public String getActionKey() {
        return getId();
    }

    public String getResult() {
        return result;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
