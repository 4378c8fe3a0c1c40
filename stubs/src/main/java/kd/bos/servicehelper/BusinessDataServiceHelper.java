// Stand-in for the platform's business-data service: loads whole objects from the stand-in store.
// An entity declared over a bill's entry ("entryof") keeps its own rows, keyed by the entry row's id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DynamicObjectType.of(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return Store.load(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = Store.find(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Store.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = Store.find(entity, filters);
        list.sort(Store.orderBy(orderBy, o -> {
            DynamicObject k = new DynamicObject(null);
            for (String ob : orderBy.split(",")) {
                if (ob.isBlank()) continue;
                List<Object> vs = Store.resolve(o, ob.trim().split("\\s+")[0], Map.of());
                k.values.put(ob.trim().split("\\s+")[0], vs.isEmpty() ? null : vs.get(0));
            }
            return k;
        }, false));
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o == null) o = entryRow(type, pk);
            if (o != null) list.add(o);
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** an entity over a bill's entry rows ("entryof": [bill, entry]): a row of the bill not yet stored on its own */
    private static DynamicObject entryRow(DynamicObjectType type, Object pk) {
        com.alibaba.fastjson.JSONArray of = type.meta.json.getJSONArray("entryof");
        if (of == null || Store.find(of.getString(0), new QFilter(of.getString(1) + ".id", "=", pk).toArray()).isEmpty()) return null;
        DynamicObject o = new DynamicObject(type);
        o.setPkValue(pk);
        return o;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, DynamicObjectType.of(entity))) map.put(o.getPkValue(), o);
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Store.find(entity, filters)) map.put(o.getPkValue(), o);
        return map;
    }

    /** references set by id are read from the store when they are used */
    public static void loadRefence(Object[] objects, DynamicObjectType type) {
    }
}
