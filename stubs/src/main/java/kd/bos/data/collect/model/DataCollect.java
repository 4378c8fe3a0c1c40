// Stand-in for the platform's usage-tracking record.
package kd.bos.data.collect.model;

import java.util.Date;
import java.util.Map;

public class DataCollect {
    private String appId;
    private String eventName;
    private Map<String, String> cusData;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * The form id is dropped in this stub, where the platform's record keeps it.
     */
    public void setFormId(String formId) {
    }

    public void setProjectId(String projectId) {
    }

    public void setStoreId(String storeId) {
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setCreatTime(Date time) {
    }

    public Map<String, String> getCusData() {
        return cusData;
    }

    public void setCusData(Map<String, String> cusData) {
        this.cusData = cusData;
    }
}
