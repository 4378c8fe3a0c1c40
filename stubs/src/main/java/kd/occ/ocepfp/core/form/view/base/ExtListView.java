// Stand-in for the channel portal's list view: buildQueryFilter (with the values of the list's filter fields),
// getRecordCount and onDataLoad for a page of the grid (the form's first entry, its chosen rows and control states
// cleared), then beforeBindData. The list's operations run on the bills of the chosen rows.
package kd.occ.ocepfp.core.form.view.base;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import standin.Forms;
import standin.Meta;
import standin.Store;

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

    /** a toolbar operation of the list (metadata operations: entity, pk = the row field holding the bill's pk, keys) on the chosen rows' bills */
    public void operate(String key) {
        JSONObject ops = meta.json.getJSONObject("operations");
        if (ops == null || !("," + ops.getString("keys") + ",").contains("," + key + ",")) return;
        Set<Object> pks = new LinkedHashSet<>();
        for (int row : selectedRows(grid())) pks.add(getBillData().getEntryRowData(grid(), row).get(ops.getString("pk")));
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(ops.getString("entity"), pk);
            if (bill != null) Forms.operate(key, Meta.of(ops.getString("entity")), bill, result);
        }
        record("operation " + key + " " + result.getSuccessPkIds());
    }
}
