// Stand-in: the in-memory store behind the platform's data services, the raw-SQL database (H2),
// data files, and the login contexts.
package standin;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static final AtomicLong IDS = new AtomicLong(1000000);
    /** user id -> {channel id, supply relation id} */
    public static final Map<Long, long[]> LOGINS = new HashMap<>();
    /** entity -> when its rows were last saved (epoch ms) */
    public static final Map<String, Long> SAVED = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static Connection sql;

    public static synchronized void reset() {
        TABLES.clear();
        LOGINS.clear();
        SAVED.clear();
        IDS.set(1000000);
        try {
            sql().createStatement().execute("DROP ALL OBJECTS");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Connection sql() throws java.sql.SQLException {
        if (sql == null) {
            sql = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE");
        }
        return sql;
    }

    public static long genId() {
        return IDS.incrementAndGet();
    }

    public static Map<Long, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    // ---------- objects ----------

    public static DynamicObject copy(DynamicObject src, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        src.values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = (DynamicObjectCollection) o.get(k);
                if (to == null) {
                    to = new DynamicObjectCollection(from.getDynamicObjectType(), o);
                    o.values.put(k, to);
                }
                for (DynamicObject row : from) {
                    to.add(copy(row, to.getDynamicObjectType()));
                }
            } else if (v instanceof DynamicObject && type.meta.ref(k) != null && toLong(((DynamicObject) v).getPkValue()) != 0) {
                o.values.put(k, ((DynamicObject) v).getPkValue());
            } else {
                o.values.put(k, v);
            }
        });
        return o;
    }

    public static DynamicObject load(String entity, Object id) {
        DynamicObject o = table(entity).get(toLong(id));
        return o == null ? null : copy(o, DynamicObjectType.of(entity));
    }

    public static DynamicObject loadRef(String entity, Object id) {
        return toLong(id) == 0 ? null : load(entity, id);
    }

    private static void assignIds(DynamicObject o) {
        if (toLong(o.getPkValue()) == 0) {
            o.setPkValue(genId());
        }
        for (Object v : o.values.values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::assignIds);
            }
        }
    }

    public static void save(DynamicObject o) {
        assignIds(o);
        String entity = o.getDynamicObjectType().getName();
        String parent = Meta.of(entity).json.getString("fullname");
        if (parent != null && o.get("fullname") == null) {
            // tree base data keep their long name: the parent's, a dot, their own
            DynamicObject p = o.getDynamicObject(parent);
            o.set("fullname", (p == null ? "" : p.getString("fullname") + ".") + o.getString("name"));
        }
        table(entity).put(toLong(o.getPkValue()), copy(o, DynamicObjectType.of(entity)));
        SAVED.put(entity, System.currentTimeMillis());
    }

    public static void delete(String entity, Object id) {
        table(entity).remove(toLong(id));
    }

    /** stored objects (copies) matching the filters */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : new ArrayList<>(table(entity).values())) {
            if (QFilter.test(filters, o, Map.of())) {
                list.add(copy(o, DynamicObjectType.of(entity)));
            }
        }
        return list;
    }

    // ---------- paths ----------

    /**
     * Values at a dotted path: reference hops, entries (the row in ctx, else every row);
     * a bare reference gives its id.
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        resolve(obj, path.trim(), "", ctx, out);
        return out;
    }

    private static void resolve(DynamicObject o, String path, String prefix, Map<String, DynamicObject> ctx, List<Object> out) {
        if (o == null) return;
        if (o.values.containsKey(path) && !(o.values.get(path) instanceof DynamicObjectCollection)) {
            Object v = o.values.get(path);
            String target = o.getDynamicObjectType() == null ? null : o.getDynamicObjectType().meta.ref(path);
            out.add(v instanceof DynamicObject && target != null ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        int dot = path.indexOf('.');
        String seg = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Meta m = o.getDynamicObjectType() == null ? null : o.getDynamicObjectType().meta;
        if (m != null && (m.entry(seg) != null || m.isMulRef(seg))) {
            String entryPath = prefix + seg;
            List<DynamicObject> rows = ctx.containsKey(entryPath) ? new ArrayList<>() : o.getDynamicObjectCollection(seg);
            if (ctx.containsKey(entryPath) && ctx.get(entryPath) != null) rows.add(ctx.get(entryPath));
            for (DynamicObject row : rows) {
                if (m.isMulRef(seg)) {
                    // "mref.fbasedataid.x" is written as the platform writes it: the same as "mref.x"
                    if (rest != null && rest.toLowerCase().matches("fbasedataid(\\..+)?")) rest = rest.length() > 11 ? rest.substring(12) : null;
                    if (rest == null || rest.equalsIgnoreCase("id")) out.add(row.get("fbasedataid_id"));
                    else resolve(row.getDynamicObject("fbasedataid"), rest, entryPath + ".", ctx, out);
                } else if (rest != null) {
                    resolve(row, rest, entryPath + ".", ctx, out);
                }
            }
            return;
        }
        if (rest == null) {
            out.add(m != null && m.ref(seg) != null ? o.get(seg + "_id") : o.get(seg));
            return;
        }
        if (m != null && m.ref(seg) != null && rest.equalsIgnoreCase("id")) {
            out.add(o.get(seg + "_id"));
            return;
        }
        Object next = o.get(seg);
        if (next instanceof DynamicObject) {
            resolve((DynamicObject) next, rest, "", ctx, out);
        }
    }

    /** entry paths that a set of field paths runs through, parents first */
    public static List<String> entryPaths(String entity, Collection<String> paths) {
        List<String> out = new ArrayList<>();
        for (String p : paths) {
            Meta m = Meta.of(entity);
            String prefix = "";
            for (String seg : p.trim().split("\\.")) {
                if (m == null) break;
                if (m.entry(seg) != null || m.isMulRef(seg)) {
                    prefix = prefix + seg;
                    if (!out.stream().anyMatch(prefix::equalsIgnoreCase)) out.add(prefix);
                    m = m.entry(seg);
                    prefix = prefix + ".";
                } else {
                    break;
                }
            }
        }
        return out;
    }

    /** one context per combination of entry rows (an empty entry gives one context with no row) */
    public static List<Map<String, DynamicObject>> contexts(DynamicObject o, List<String> entryPaths) {
        List<Map<String, DynamicObject>> list = new ArrayList<>();
        list.add(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        for (String ep : entryPaths) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            int dot = ep.lastIndexOf('.');
            for (Map<String, DynamicObject> c : list) {
                DynamicObject parent = dot < 0 ? o : c.get(ep.substring(0, dot));
                List<DynamicObject> rows = parent == null ? List.of() : parent.getDynamicObjectCollection(ep.substring(dot + 1));
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> n = new TreeMap<>(c);
                    n.put(ep, null);
                    next.add(n);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> n = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    n.putAll(c);
                    n.put(ep, row);
                    next.add(n);
                }
            }
            list = next;
        }
        return list;
    }

    /** flat query rows keyed by the selected text */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : selectFields.split(",")) {
            if (f.isBlank()) continue;
            String[] pa = f.trim().split("(?i)\\s+as\\s+");
            fields.put(pa.length > 1 ? pa[1].trim() : pa[0].trim(), pa[0].trim());
        }
        List<String> paths = new ArrayList<>(fields.values());
        if (filters != null) for (QFilter f : filters) if (f != null) f.collectProperties(paths);
        if (orderBys != null) for (String ob : orderBys.split(",")) if (!ob.isBlank()) paths.add(ob.trim().split("\\s+")[0]);
        List<String> eps = entryPaths(entity, paths);
        List<DynamicObject[]> rows = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(Meta.of(""));
        for (DynamicObject o : table(entity).values()) {
            for (Map<String, DynamicObject> ctx : contexts(o, eps)) {
                if (!QFilter.test(filters, o, ctx)) continue;
                DynamicObject row = new DynamicObject(rowType);
                fields.forEach((alias, path) -> {
                    List<Object> vs = resolve(o, path, ctx);
                    row.values.put(alias, vs.isEmpty() ? null : vs.get(0));
                });
                DynamicObject sortKeys = new DynamicObject(rowType);
                if (orderBys != null) {
                    for (String ob : orderBys.split(",")) {
                        if (ob.isBlank()) continue;
                        List<Object> vs = resolve(o, ob.trim().split("\\s+")[0], ctx);
                        sortKeys.values.put(ob.trim(), vs.isEmpty() ? null : vs.get(0));
                    }
                }
                rows.add(new DynamicObject[] { row, sortKeys });
            }
        }
        if (orderBys != null) {
            rows.sort(orderBy(orderBys, r -> r[1], true));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] r : rows) {
            if (top > 0 && out.size() >= top) break;
            out.add(r[0]);
        }
        return out;
    }

    public static <T> Comparator<T> orderBy(String orderBys, java.util.function.Function<T, DynamicObject> key, boolean byFullText) {
        Comparator<T> cmp = (a, b) -> 0;
        for (String ob : orderBys.split(",")) {
            if (ob.isBlank()) continue;
            String[] pa = ob.trim().split("\\s+");
            boolean desc = pa.length > 1 && pa[1].equalsIgnoreCase("desc");
            String k = byFullText ? ob.trim() : pa[0];
            Comparator<T> c = (a, b) -> compare(key.apply(a).values.get(k), key.apply(b).values.get(k));
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }

    // ---------- values ----------

    public static long toLong(Object v) {
        if (v == null || "".equals(v)) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof DynamicObject) return toLong(((DynamicObject) v).getPkValue());
        if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) return (Date) v;
        if (v instanceof java.time.LocalDateTime) return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        try {
            return new SimpleDateFormat(s.length() > 10 ? (s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm") : "yyyy-MM-dd").parse(s);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** null first; numbers, dates, booleans and text compared as the platform's database would */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) a = ((DynamicObject) a).getPkValue();
        if (b instanceof DynamicObject) b = ((DynamicObject) b).getPkValue();
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Boolean) a = (Boolean) a ? "1" : "0";
        if (b instanceof Boolean) b = (Boolean) b ? "1" : "0";
        if (a instanceof Date || b instanceof Date) return toDate(a).compareTo(toDate(b));
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.toString().compareTo(b.toString());
    }

    // ---------- data files ----------

    public static void loadData(InputStream in) throws Exception {
        JSONObject data = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        for (String entity : data.keySet()) {
            if (entity.equals("sql")) {
                try (Statement st = sql().createStatement()) {
                    for (Object s : data.getJSONArray("sql")) st.execute(s.toString());
                }
                continue;
            }
            if (entity.equals("login")) {
                JSONObject l = data.getJSONObject("login");
                for (String uid : l.keySet()) {
                    JSONArray v = l.getJSONArray(uid);
                    LOGINS.put(Long.parseLong(uid), new long[] { v.getLongValue(0), v.getLongValue(1) });
                }
                continue;
            }
            for (Object row : data.getJSONArray(entity)) {
                DynamicObject o = new DynamicObject(DynamicObjectType.of(entity));
                fill(o, (JSONObject) row);
                save(o);
            }
        }
    }

    private static void fill(DynamicObject o, JSONObject row) {
        for (String k : row.keySet()) {
            Object v = row.get(k);
            if (v instanceof JSONArray) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(k);
                for (Object r : (JSONArray) v) {
                    DynamicObject n = c.addNew();
                    if (r instanceof JSONObject) fill(n, (JSONObject) r);
                    else n.set("fbasedataid", r);
                }
            } else {
                o.set(k, value(v));
            }
        }
    }

    private static Object value(Object v) {
        if (v instanceof Integer) return ((Integer) v).longValue();
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?")) return toDate(v);
        return v;
    }
}
