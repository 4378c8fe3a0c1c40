// Stand-in for the platform's toolbar item click event.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;
    /**
     * Nothing in this stub fills this map, so each event starts with an empty one.
     */
    private final Map<String, Object> paramsMap = new HashMap<>();

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
