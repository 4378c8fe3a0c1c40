// Stand-in for the channel portal's list-view plugin: it builds the filter, counts and supplies the grid's rows a page
// at a time; with no rows from the plugin the grid stays empty.
package kd.occ.ocepfp.core.form.plugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.occ.ocepfp.core.form.event.ClientEvent;
import kd.occ.ocepfp.core.form.event.ListDataSet;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.filter.QueryFilter;
import kd.occ.ocepfp.core.form.view.base.ExtListView;
import kd.occ.ocepfp.core.form.view.base.ListFormData;

public class ExtListViewPlugin extends ExtDynamicViewPlugin<ExtListView, ListFormData> {
    public QueryFilter buildQueryFilter(QueryFilter queryFilter, ClientEvent event) {
        return queryFilter;
    }

    protected int getRecordCount(LoadDataEvent event) {
        return 0;
    }

    public ListDataSet<DynamicObjectCollection> onDataLoad(LoadDataEvent event) {
        return null;
    }

    public ExtListView beforeBindData(LoadDataEvent event) {
        return view;
    }
}
