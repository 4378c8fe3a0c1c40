// Stand-in for the channel portal's F7 query event: the field and the filter its list gets.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class SelectDataEvent extends ClientEvent {
    private final QueryFilter queryFilter = new QueryFilter();

    public SelectDataEvent(ExtDynamicView<?> view, String id) {
        super(view, id);
    }

    public QueryFilter getQueryFilter() {
        return queryFilter;
    }

    /** the row of the field looked up; a header field's has none (-1) */
    @Override
    public SelectedRow getCurrentRow() {
        SelectedRow row = super.getCurrentRow();
        return row != null ? row : new SelectedRow(-1, null);
    }
}
