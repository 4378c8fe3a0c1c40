// Stand-in for the platform's usage tracking: the record is written to the view's log.
package kd.bos.data.collect.service;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.form.IFormView;

public class DataCollectServiceHelper {
    public static void addData(DataCollect data, IFormView view) {
        view.record("data collect " + data.getEventName() + " " + data.getAppId() + " " + new java.util.TreeMap<>(data.getCusData()));
    }
}
