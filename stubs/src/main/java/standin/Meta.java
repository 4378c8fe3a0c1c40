// Stand-in: entity and form metadata read from metadata/<id>.json on the classpath (refs, entries, plugins, controls).
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

public class Meta {
    private static final Map<String, Meta> CACHE = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final String name;
    public final JSONObject json;
    public final Map<String, Meta> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Meta(String name, JSONObject json) {
        this.name = name;
        this.json = json == null ? new JSONObject() : json;
        JSONObject es = this.json.getJSONObject("entries");
        if (es != null) {
            es.forEach((k, v) -> entries.put(k, new Meta(k, (JSONObject) v)));
        }
    }

    public static synchronized Meta of(String id) {
        return CACHE.computeIfAbsent(id == null ? "" : id, k -> new Meta(k, read(k)));
    }

    /** the json of metadata/<k>.json; what it does not declare (but its plugins) comes from the entity it names (entity), refs merged */
    private static JSONObject read(String k) {
        JSONObject json;
        try (InputStream in = Meta.class.getResourceAsStream("/metadata/" + k.toLowerCase() + ".json")) {
            json = in == null ? null : JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("bad metadata " + k, e);
        }
        String entity = json == null ? null : json.getString("entity");
        JSONObject base = entity == null || entity.equalsIgnoreCase(k) ? null : read(entity);
        if (base != null) base.forEach((key, v) -> {
            if (key.equals("refs") && json.getJSONObject("refs") != null) ((JSONObject) v).forEach(json.getJSONObject("refs")::putIfAbsent);
            else if (!key.equals("portal") && !key.equals("plugins")) json.putIfAbsent(key, v);
        });
        return json;
    }

    /** row type of a multi-reference field: fbasedataid refers to the target */
    public static Meta mulRefRow(String target) {
        return new Meta(target, JSONObject.parseObject("{\"refs\":{\"fbasedataid\":\"" + target + "\"}}"));
    }

    private String find(String section, String key) {
        JSONObject o = json.getJSONObject(section);
        if (o == null) return null;
        for (String k : o.keySet()) if (k.equalsIgnoreCase(key)) return o.getString(k);
        return null;
    }

    /** target entity of a reference field, or null */
    public String ref(String field) { return find("refs", field); }

    /** the declared type of a plain field (fields), or null */
    public String field(String field) { return find("fields", field); }

    public boolean isMulRef(String field) { return find("mrefs", field) != null; }

    public String mulRef(String field) { return find("mrefs", field); }

    public String control(String key) { return find("controls", key); }

    /** a control's key as the form declares it (the platform's spelling), else as asked */
    public String controlKey(String key) {
        JSONObject o = json.getJSONObject("controls");
        if (o != null) for (String k : o.keySet()) if (k.equalsIgnoreCase(key)) return k;
        return key;
    }

    public Meta entry(String name) { return entries.get(name); }

    /** an entry or a sub-entry of one (its rows belong to the parent entry's current row) */
    public Meta anyEntry(String name) {
        if (entries.containsKey(name)) return entries.get(name);
        for (Meta e : entries.values()) if (e.anyEntry(name) != null) return e.anyEntry(name);
        return null;
    }

    /** the entry holding a sub-entry, or null */
    public String parentOf(String name) {
        for (Map.Entry<String, Meta> e : entries.entrySet()) if (e.getValue().entries.containsKey(name)) return e.getKey();
        return null;
    }

    /** the stored entity a form edits (its own id when not given) */
    public String entity() { return json.getString("entity") == null ? name : json.getString("entity"); }
}
