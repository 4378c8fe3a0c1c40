// Stand-in for the channel portal's list form data: the grid's rows (the view's first entry) and the focused row.
package kd.occ.ocepfp.core.form.view.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ListFormData extends BillFormData {
    public ListFormData(ExtDynamicView<?> view) {
        super(view);
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        return getEntryRowData(view.grid());
    }

    public DynamicObject getCurrentSelectedRowData() {
        return getEntryRowData(view.grid(), view.currentRow(view.grid()));
    }
}
