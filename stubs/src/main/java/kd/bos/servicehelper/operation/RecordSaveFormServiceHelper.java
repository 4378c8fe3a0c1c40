// Stand-in for the platform's record of form data updates: the time the store last saved rows of the entity (as stored).
package kd.bos.servicehelper.operation;

import standin.Store;

public class RecordSaveFormServiceHelper {
    public static void recordForm(String entityId) {
    }

    public static String getProptyByTenant(String key) {
        return System.getProperty(key);
    }

    public static String getFormUpdateTimeCache(String entityId) {
        Long time = Store.SAVED.get(standin.Meta.of(entityId).entity());
        return time == null ? null : String.valueOf(time);
    }
}
