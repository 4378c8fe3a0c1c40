// Stand-in for the platform's query filter, evaluated on the stand-in store's paths.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class QFilter {
    public static final String equals = QCP.equals;
    public static final String in = QCP.in;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] { "and", other });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] { "or", other });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** a join on another entity: the field is one of the joined entity's key values (entity.field) on its rows the
     * filter (written with entity.field paths) keeps */
    public static QFilter join(String property, String joinProperty, QFilter joinFilter) {
        String entity = joinProperty.substring(0, joinProperty.indexOf('.'));
        List<Object> keys = new ArrayList<>();
        for (DynamicObject o : Store.find(entity, null)) {
            DynamicObject row = new DynamicObject(null);
            row.values.put(entity, o);
            if (joinFilter.test(row, Map.of())) keys.addAll(Store.resolve(row, joinProperty, Map.of()));
        }
        return new QFilter(property, QCP.in, keys);
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (Object[] n : nests) c.nests.add(new Object[] { n[0], ((QFilter) n[1]).copy() });
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** the filter as JSON text: {p, cp, v, n: [[and|or, nested filter], ...]} */
    public String toSerializedString() {
        JSONArray n = new JSONArray();
        for (Object[] x : nests) n.add(new Object[] { x[0], JSONObject.parseObject(((QFilter) x[1]).toSerializedString()) });
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("cp", cp);
        o.put("v", value);
        o.put("n", n);
        return o.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject o = JSONObject.parseObject(text);
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), o.get("v"));
        for (Object x : o.getJSONArray("n")) {
            f.nests.add(new Object[] { ((JSONArray) x).getString(0), fromSerializedString(((JSONArray) x).getString(1)) });
        }
        return f;
    }

    public void collectProperties(List<String> out) {
        out.add(property);
        for (Object[] n : nests) ((QFilter) n[1]).collectProperties(out);
    }

    public static boolean test(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> ctx) {
        if (filters != null) for (QFilter f : filters) if (f != null && !f.test(o, ctx)) return false;
        return true;
    }

    /** and binds tighter than or, as the platform writes the nested filters out */
    public boolean test(DynamicObject o, Map<String, DynamicObject> ctx) {
        boolean any = false;
        boolean term = self(o, ctx);
        for (Object[] n : nests) {
            boolean v = ((QFilter) n[1]).test(o, ctx);
            if ("and".equals(n[0])) {
                term = term && v;
            } else {
                any = any || term;
                term = v;
            }
        }
        return any || term;
    }

    private boolean self(DynamicObject o, Map<String, DynamicObject> ctx) {
        List<Object> vs;
        if (property.matches("\\d+")) {
            vs = List.of(Long.parseLong(property));
        } else {
            vs = Store.resolve(o, property, ctx);
        }
        if (vs.isEmpty()) vs = Arrays.asList((Object) null);
        boolean negative = cp.startsWith("not") || cp.equals("!=") || cp.equals("<>");
        for (Object v : vs) {
            if (match(v)) return !negative;
        }
        return negative;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return value != null && eq(v, value);
            case "in":
            case "not in":
                for (Object x : values()) if (eq(v, x)) return true;
                return false;
            case ">":
                return v != null && Store.compare(v, value) > 0;
            case ">=":
                return v != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && Store.compare(v, value) <= 0;
            case "like":
            case "ftlike":
            case "not like":
                String p = value.toString().toLowerCase();
                if (!p.contains("%")) p = "%" + p + "%";
                String regex = ("\\Q" + p + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && v.toString().toLowerCase().matches(regex);
            case "is null":
                return v == null || "".equals(v) || Store.compare(v, 0) == 0;
            case "is not null":
                return !(v == null || "".equals(v));
            default:
                throw new UnsupportedOperationException("QFilter " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) return (Collection<?>) value;
        if (value instanceof Object[]) return Arrays.asList((Object[]) value);
        if (value instanceof long[]) return Arrays.stream((long[]) value).boxed().toList();
        return List.of(value);
    }

    private static boolean eq(Object a, Object b) {
        if (a == null) return false;
        try {
            return Store.compare(a, b) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] n : nests) sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        return sb.toString();
    }
}
