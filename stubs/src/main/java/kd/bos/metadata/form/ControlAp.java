// Stand-in for the platform's control metadata: what a control built at run time is (drawing settings are not kept).
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {
    protected final Map<String, Object> control = new LinkedHashMap<>();

    /**
     * This stub ignores the key, unlike the platform's ControlAp, which keeps it.
     */
    public void setKey(String key) {
    }

    public void setId(String id) {
        control.put("id", id);
    }

    public void setName(LocaleString name) {
        control.put("name", name.toString());
    }

    public void setWidth(LocaleString width) {
    }

    public void setHeight(LocaleString height) {
    }

    public void setStyle(Style style) {
    }

    public Map<String, Object> createControl() {
        return new LinkedHashMap<>(control);
    }
}
