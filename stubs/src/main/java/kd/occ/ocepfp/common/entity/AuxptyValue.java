// Stand-in for the channel portal's value of an aux property.
package kd.occ.ocepfp.common.entity;

public class AuxptyValue {
    private final String id;
    private final String name;

    public AuxptyValue(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
