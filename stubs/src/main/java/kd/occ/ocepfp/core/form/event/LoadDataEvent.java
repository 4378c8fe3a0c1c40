// Stand-in for the channel portal's load event: the list's filter and page, the form data.
package kd.occ.ocepfp.core.form.event;

import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class LoadDataEvent extends ClientEvent {
    private final QueryFilter queryFilter;
    private final int page;
    private final int pageSize;

    public LoadDataEvent(ExtDynamicView<?> view, QueryFilter queryFilter, int page, int pageSize) {
        super(view, view.getViewId());
        this.queryFilter = queryFilter;
        this.page = page;
        this.pageSize = pageSize;
    }

    public QueryFilter getQueryFilter() {
        return queryFilter;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public BillFormData getBillData() {
        return view.getBillData();
    }
}
