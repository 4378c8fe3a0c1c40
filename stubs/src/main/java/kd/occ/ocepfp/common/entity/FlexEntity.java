// Stand-in for the channel portal's flex field of an aux property: the property's id and its flex field.
package kd.occ.ocepfp.common.entity;

public class FlexEntity {
    private final String id;
    private final String flexfield;

    public FlexEntity(String id, String flexfield) {
        this.id = id;
        this.flexfield = flexfield;
    }

    public String getId() {
        return id;
    }

    public String getFlexfield() {
        return flexfield;
    }
}
