// Stand-in for the platform's attachment service: attachment rows of the store (bos_attachment: entity, pk, panel, name, url).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    /**
     * Maps here hold only name and url; the platform's attachment maps carry more keys.
     */
    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String panel) {
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter filter = new QFilter("entity", "=", entity).and("pk", "=", pk).and("panel", "=", panel);
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "name,url", filter.toArray())) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("name", row.getString("name"));
            a.put("url", row.getString("url"));
            list.add(a);
        }
        return list;
    }
}
