// Stand-in for the channel portal's aux-property service, over the store: a material's aux properties
// (bd_material.auxptyentry.auxpty -> bd_auxproperty: name, flexfield, values: id, name) and the aux-property
// combinations (ocdbd_auxpty: material, name, one field per flexfield holding the value id).
package kd.occ.ocepfp.core.service.auxpty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocepfp.common.entity.Auxpty;
import kd.occ.ocepfp.common.entity.AuxptyValue;
import kd.occ.ocepfp.common.entity.FlexEntity;
import kd.occ.ocepfp.common.entity.FlexMeta;

public class AuxptyHelper {
    /** the name of an aux-property combination, null when there is none */
    public static Auxpty getAuxptyName(long auxptyId) {
        DynamicObject auxpty = BusinessDataServiceHelper.loadSingle(auxptyId, "ocdbd_auxpty");
        return auxpty == null ? null : new Auxpty(String.valueOf(auxptyId), auxpty.getString("name"), null);
    }

    public static Map<Long, String> getAuxptyName(List<Long> auxptyIds) {
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject auxpty : BusinessDataServiceHelper.load("ocdbd_auxpty", "id,name", new QFilter("id", "in", auxptyIds).toArray())) {
            names.put(auxpty.getLong("id"), auxpty.getString("name"));
        }
        return names;
    }

    private static List<DynamicObject> properties(long materialId) {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObject material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
        if (material != null) {
            for (DynamicObject row : material.getDynamicObjectCollection("auxptyentry")) {
                if (row.getDynamicObject("auxpty") != null) list.add(row.getDynamicObject("auxpty"));
            }
        }
        return list;
    }

    public static List<Auxpty> getAuxptyListByMaterialId(long materialId) {
        List<Auxpty> list = new ArrayList<>();
        for (DynamicObject p : properties(materialId)) {
            List<AuxptyValue> values = new ArrayList<>();
            for (DynamicObject v : p.getDynamicObjectCollection("values")) values.add(new AuxptyValue(v.getString("id"), v.getString("name")));
            list.add(new Auxpty(p.getString("id"), p.getString("name"), values));
        }
        return list;
    }

    public static FlexMeta getFlexMetaByMaterialId(long materialId) {
        List<FlexEntity> list = new ArrayList<>();
        for (DynamicObject p : properties(materialId)) list.add(new FlexEntity(p.getString("id"), p.getString("flexfield")));
        return new FlexMeta(list);
    }

    /** the combination of the chosen values ({flexProperty, value}) of the material, made when it is new; 0 for none */
    public static long getAuxptyId(long materialId, List<LinkedHashMap<String, String>> flexData) {
        if (flexData.isEmpty()) return 0;
        QFilter filter = new QFilter("material", "=", materialId);
        for (Map<String, String> flex : flexData) filter.and(flex.get("flexProperty"), "=", flex.get("value"));
        DynamicObject auxpty = BusinessDataServiceHelper.loadSingle("ocdbd_auxpty", "id", filter.toArray());
        if (auxpty != null) return auxpty.getLong("id");
        auxpty = BusinessDataServiceHelper.newDynamicObject("ocdbd_auxpty");
        auxpty.set("material", materialId);
        List<String> names = new ArrayList<>();
        for (Map<String, String> flex : flexData) {
            auxpty.set(flex.get("flexProperty"), Long.parseLong(flex.get("value")));
            DynamicObject value = QueryServiceHelper.queryOne("bd_auxproperty", "values.name", new QFilter("values.id", "=", flex.get("value")).toArray());
            names.add(value == null ? flex.get("value") : value.getString("values.name"));
        }
        auxpty.set("name", String.join(",", names));
        SaveServiceHelper.save(new DynamicObject[] { auxpty });
        return auxpty.getLong("id");
    }
}
