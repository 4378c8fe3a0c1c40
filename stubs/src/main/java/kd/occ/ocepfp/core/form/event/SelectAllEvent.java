// Stand-in for the channel portal's grid selection event: the grid (id), its chosen rows, whether all are chosen.
package kd.occ.ocepfp.core.form.event;

import java.util.List;
import java.util.stream.Collectors;

import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class SelectAllEvent extends ClientEvent {
    private final boolean allSelected;

    public SelectAllEvent(ExtDynamicView<?> view, String entryKey, boolean allSelected) {
        super(view, entryKey);
        this.allSelected = allSelected;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public List<Integer> getSelectionRowIds() {
        return getSelections(getId()).stream().map(SelectedRow::getRow).collect(Collectors.toList());
    }
}
