// Stand-in for the platform's list data provider: a page of flat query rows of the list's entity under its filter,
// typed with the list's columns.
package kd.bos.mvc.list;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Store;

public class ListDataProvider {
    private String entity;
    private String columns;
    private QFilter filter;

    /** what the list asks for: its entity, its columns (comma list) and its filter */
    public void setQuery(String entity, String columns, QFilter filter) {
        this.entity = entity;
        this.columns = columns;
        this.filter = filter;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        JSONObject fields = new JSONObject();
        for (String c : columns.split(",")) fields.put(c.trim(), "text");
        DynamicObjectType type = new DynamicObjectType(new Meta(entity, new JSONObject(Map.of("fields", fields))));
        List<DynamicObject> all = Store.query(entity, "id," + columns, filter == null ? null : filter.toArray(), null, -1);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (DynamicObject r : all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()))) {
            DynamicObject row = new DynamicObject(type);
            row.values.putAll(r.values);
            rows.add(row);
        }
        return rows;
    }
}
