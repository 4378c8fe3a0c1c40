// Stand-in for the platform's form data model: one data object with its entries; setValue fires propertyChanged when the value changes.
package kd.bos.entity.datamodel;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import standin.Meta;

public class IDataModel {
    private final IFormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private int init;

    public IDataModel(IFormView view, String entity) {
        this.view = view;
        this.data = new DynamicObject(DynamicObjectType.of(entity));
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntry is ignored here, so the same whole object comes back either way; the platform's
     * model uses the flag to decide whether entry rows are loaded with the header.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init--;
    }

    /** the entry that holds a field, or null for a header field */
    public String entryOf(String key) {
        String k = key.toLowerCase().endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        return entryOf(data.getDynamicObjectType().meta, k);
    }

    private static String entryOf(Meta m, String k) {
        for (Map.Entry<String, Meta> e : m.entries.entrySet()) {
            Meta em = e.getValue();
            if (em.ref(k) != null || em.isMulRef(k) || em.field(k) != null) {
                return e.getKey();
            }
        }
        for (Meta em : m.entries.values()) if (entryOf(em, k) != null) return entryOf(em, k);
        return null;
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryRowEntity(entry, row);
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    /** a decimal field (fields: decimal) reads 0 when it holds nothing, as the platform's do */
    public Object getValue(String key, int row) {
        DynamicObject o = target(key, row);
        Object v = o == null ? null : o.get(key);
        String entry = entryOf(key);
        Meta m = entry == null ? data.getDynamicObjectType().meta : data.getDynamicObjectType().meta.entry(entry);
        boolean decimal = "decimal".equals(m.field(key));
        return v == null && decimal ? java.math.BigDecimal.ZERO : v;
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public void setValue(String key, Object value, int row) {
        DynamicObject o = target(key, row);
        Object old = o.get(key);
        Object was = comparable(old);
        if (value instanceof Object[] && o.getDynamicObjectType().meta.isMulRef(key)) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(key);
            rows.clear();
            for (Object pk : (Object[]) value) rows.addNew().set("fbasedataid", pk);
            value = rows;
        }
        o.set(key, value);
        String name = key.toLowerCase().endsWith("_id") ? key.substring(0, key.length() - 3) : key;
        Object now = o.get(name);
        if (init == 0 && !java.util.Objects.equals(was, comparable(now))) {
            view.fireChanged(new PropertyChangedArgs(new IDataEntityProperty(name),
                    new ChangeData[] { new ChangeData(row, o, old, now) }));
        }
    }

    /** a value as the platform compares old and new: a reference by its id, a multi-reference by its ids, empty as null */
    private static Object comparable(Object v) {
        if (v instanceof DynamicObjectCollection) {
            java.util.List<Object> ids = new java.util.ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) ids.add(row.containsProperty("fbasedataid") ? comparable(row.get("fbasedataid")) : row);
            return ids.isEmpty() ? null : ids;
        }
        if (v instanceof DynamicObject) return String.valueOf(((DynamicObject) v).getPkValue());
        if (v instanceof Number) return new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        return "".equals(v) ? null : v;
    }

    public void setItemValueByID(String key, Object pk) {
        setValue(key, pk);
    }

    /** an entry's rows; a sub-entry's are those of its parent entry's current row (none without one) */
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = data.getDynamicObjectType().meta.parentOf(entry);
        if (parent == null) return data.getDynamicObjectCollection(entry);
        DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return row == null ? new DynamicObjectCollection() : row.getDynamicObjectCollection(entry);
    }

    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.addNew();
        return rows.size() - 1;
    }

    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
    }

    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) getEntryEntity(entry).remove(sorted[i]);
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }
}
