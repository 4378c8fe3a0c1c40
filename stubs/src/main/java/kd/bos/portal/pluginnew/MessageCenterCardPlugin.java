// Stand-in for the portal's message-centre card: one icon and one label per message category ("iconap#<id>", "label#<id>").
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public class MessageCenterCardPlugin extends AbstractCardPlugin {
    @Override
    public void registerListener(EventObject e) {
        for (Map<String, Object> option : MessageCenterServiceHelper.getMsgCenterCardOptions(RequestContext.get().getUserId())) {
            String id = option.get("id").toString().toLowerCase();
            addClickListeners("iconap#" + id, "label#" + id);
        }
    }
}
