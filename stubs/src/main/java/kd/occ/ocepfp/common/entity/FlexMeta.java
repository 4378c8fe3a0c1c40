// Stand-in for the channel portal's flex metadata of a material: its aux properties' flex fields in order.
package kd.occ.ocepfp.common.entity;

import java.util.List;

public class FlexMeta {
    private final List<FlexEntity> flexEntities;

    public FlexMeta(List<FlexEntity> flexEntities) {
        this.flexEntities = flexEntities;
    }

    public List<FlexEntity> getFlexEntities() {
        return flexEntities;
    }
}
