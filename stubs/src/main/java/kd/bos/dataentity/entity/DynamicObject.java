// Stand-in for the platform's data object: case-insensitive fields, references by id or object,
// "<ref>_id" for a reference's id, dotted paths through references, entries as DynamicObjectCollection,
// a multi-language field (fields: multilang) as OrmLocaleValue.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Meta;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    public final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public void setPkValue(Object id) {
        values.put("id", id);
    }

    private Meta meta() {
        return type == null ? null : type.meta;
    }

    public boolean containsProperty(String key) {
        Meta m = meta();
        return values.containsKey(key) || m != null && (m.ref(key) != null || m.entry(key) != null || m.isMulRef(key));
    }

    public Object get(String key) {
        if (values.containsKey(key)) {
            Object v = values.get(key);
            Meta m = meta();
            String target = m == null ? null : m.ref(key);
            if (target != null && v != null && !(v instanceof DynamicObject)) {
                return Store.loadRef(target, v);
            }
            return v instanceof String && m != null && "multilang".equals(m.field(key)) ? new OrmLocaleValue((String) v) : v;
        }
        Meta m = meta();
        if (m != null) {
            if (m.entry(key) != null || m.isMulRef(key)) {
                DynamicObjectCollection c = m.isMulRef(key)
                        ? new MulBasedataDynamicObjectCollection(new DynamicObjectType(Meta.mulRefRow(m.mulRef(key))), this)
                        : new DynamicObjectCollection(new DynamicObjectType(m.entry(key)), this);
                values.put(key, c);
                return c;
            }
            if (key.toLowerCase().endsWith("_id") && m.ref(key.substring(0, key.length() - 3)) != null) {
                Object v = values.get(key.substring(0, key.length() - 3));
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
            }
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            return null;
        }
        return null;
    }

    public void set(String key, Object value) {
        Meta m = meta();
        if (m != null && key.toLowerCase().endsWith("_id") && m.ref(key.substring(0, key.length() - 3)) != null) {
            key = key.substring(0, key.length() - 3);
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String key) {
        return Store.toLong(get(key));
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || "".equals(v)) return BigDecimal.ZERO;
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** the index-th field of a row (the fields in name order) */
    public BigDecimal getBigDecimal(int index) {
        // The index follows the field names' sort order in this stub, while the platform indexes
        // by the type's property order.
        return getBigDecimal(values.keySet().toArray(new String[0])[index]);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String key) {
        return Store.toDate(get(key));
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
