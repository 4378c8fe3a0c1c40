// Stand-in for the platform's message centre: its card's categories, and the badge count.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.Map;

public class MessageCenterServiceHelper {
    public static List<Map<String, Object>> getMsgCenterCardOptions(String userId) {
        return List.of(Map.of("id", "toHandle", "billFormId", "wf_task"), Map.of("id", "toRead", "billFormId", "wf_msg_message"));
    }

    public static void updateBadgeCount(List<Long> userIds) {
    }
}
