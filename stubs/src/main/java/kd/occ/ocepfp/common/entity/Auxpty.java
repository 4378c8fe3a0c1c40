// Stand-in for the portal framework's aux property value: its id and name.
package kd.occ.ocepfp.common.entity;

public class Auxpty {
    private final String auxptyId;
    private final String auxptyName;

    public Auxpty(String auxptyId, String auxptyName) {
        this.auxptyId = auxptyId;
        this.auxptyName = auxptyName;
    }

    public String getAuxptyId() {
        return auxptyId;
    }

    public String getAuxptyName() {
        return auxptyName;
    }
}
