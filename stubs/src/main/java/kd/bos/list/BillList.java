// Stand-in for the platform's bill list control: the first page of the entity and columns the form declares for it
// (metadata "lists"), under the filter set, read through its data provider (a listener may hand its own);
// the rows are recorded, and the rows the user selected kept.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private QFilter filter;
    private ListDataProvider provider;
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        listen(listener);
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void refresh() {
        JSONObject list = view.meta.json.getJSONObject("lists").getJSONObject(key.toLowerCase());
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            fire(CreateListDataProviderListener.class, l -> l.createListDataProvider(args));
            provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        }
        String columns = list.getString("columns");
        provider.setQuery(list.getString("entity"), columns, filter);
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject row : provider.getData(0, 20)) {
            List<Object> values = new ArrayList<>(List.of(row.get("id")));
            for (String c : columns.split(",")) values.add(row.get(c.trim()));
            rows.add(values);
        }
        state("rows", rows);
    }
}
