// Stand-in for the platform's attachment panel.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    public void bindData(List<Map<String, Object>> attachments) {
        state("attachments", attachments);
    }
}
