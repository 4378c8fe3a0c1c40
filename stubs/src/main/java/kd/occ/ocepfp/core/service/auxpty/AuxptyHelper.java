// Stand-in for the portal framework's aux property service: aux property values from the store (ocdbd_auxpty: id, name).
package kd.occ.ocepfp.core.service.auxpty;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocepfp.common.entity.Auxpty;

public class AuxptyHelper {
    public static Auxpty getAuxptyName(long auxptyId) {
        DynamicObject auxpty = BusinessDataServiceHelper.loadSingle(auxptyId, "ocdbd_auxpty");
        return auxpty == null ? null : new Auxpty(String.valueOf(auxptyId), auxpty.getString("name"));
    }
}
