// Stand-in for the channel portal's list view: buildQueryFilter (with the values of the list's filter fields),
// getRecordCount and onDataLoad for a page of the grid (the form's first entry, its chosen rows and control states
// cleared), then beforeBindData.
package kd.occ.ocepfp.core.form.view.base;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;

public class ExtListView extends ExtDynamicView<ListFormData> {
    public static final int PAGE_SIZE = 20;
    /** the values of the list's own filter fields */
    public final QueryFilter filters = new QueryFilter();
    private int page = 1;

    public ExtListView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    @Override
    protected ListFormData newData() {
        return new ListFormData(this);
    }

    @Override
    public void start() {
        load(1);
    }

    @SuppressWarnings("unchecked")
    public void load(int page) {
        this.page = page;
        states.clear();
        QueryFilter filter = filters.copy();
        Object built = fire("buildQueryFilter", filter, new ClientEvent(this, getViewId()));
        filter = built != null ? (QueryFilter) built : filter;
        Object total = fire("getRecordCount", new LoadDataEvent(this, filter.copy(), page, PAGE_SIZE));
        LoadDataEvent e = new LoadDataEvent(this, filter.copy(), page, PAGE_SIZE);
        ListDataSet<DynamicObjectCollection> set = (ListDataSet<DynamicObjectCollection>) fire("onDataLoad", e);
        DynamicObjectCollection grid = getBillData().getEntryRowData(grid());
        grid.clear();
        if (set != null) grid.addAll(set.getData());
        record("page " + page + ": " + grid.size() + " rows of " + total);
        fire("beforeBindData", e);
    }

    @Override
    public void refresh() {
        record("refreshed");
        load(page);
    }
}
