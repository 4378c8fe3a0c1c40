// Stand-in for the channel portal's view metadata, read from the form's standin.Meta: its caption ("name") and entries.
package kd.occ.ocepfp.core.metadata;

import standin.Meta;

public class Metadata {
    private final Meta meta;

    public Metadata(Meta meta) {
        this.meta = meta;
    }

    public String getName() {
        return meta.json.getString("name");
    }

    public Entry getEntry(String entryId) {
        return meta.entry(entryId) == null ? null : new Entry(meta.entry(entryId));
    }
}
