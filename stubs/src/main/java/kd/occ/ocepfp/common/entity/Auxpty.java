// Stand-in for the channel portal's aux property: an aux property of a material with its values, or the name of an
// aux-property combination.
package kd.occ.ocepfp.common.entity;

import java.util.List;

public class Auxpty {
    private final String auxptyId;
    private final String auxptyName;
    private final List<AuxptyValue> auxptyValues;

    public Auxpty(String auxptyId, String auxptyName, List<AuxptyValue> auxptyValues) {
        this.auxptyId = auxptyId;
        this.auxptyName = auxptyName;
        this.auxptyValues = auxptyValues;
    }

    public String getAuxptyId() {
        return auxptyId;
    }

    public String getAuxptyName() {
        return auxptyName;
    }

    public List<AuxptyValue> getAuxptyValues() {
        return auxptyValues;
    }
}
