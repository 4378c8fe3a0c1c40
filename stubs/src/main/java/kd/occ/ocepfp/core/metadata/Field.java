// Stand-in for the channel portal's field metadata: its id.
package kd.occ.ocepfp.core.metadata;

public class Field {
    private final String id;

    public Field(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
