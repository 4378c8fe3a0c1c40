// Stand-in for the channel portal's entry metadata: its fields (declared fields and references).
package kd.occ.ocepfp.core.metadata;

import java.util.ArrayList;
import java.util.List;

import standin.Meta;

public class Entry {
    private final List<Field> fieldList = new ArrayList<>();

    public Entry(Meta meta) {
        for (String section : new String[] { "fields", "refs", "mrefs" }) {
            if (meta.json.getJSONObject(section) != null) meta.json.getJSONObject(section).keySet().forEach(k -> fieldList.add(new Field(k)));
        }
    }

    public List<Field> getFieldList() {
        return fieldList;
    }
}
