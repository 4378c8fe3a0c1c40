// Stand-in for the channel portal's bill-view plugin: onDataLoad gives the bill the view loaded (by pk) or made new.
package kd.occ.ocepfp.core.form.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtBillView;

public class ExtBillViewPlugin extends ExtDynamicViewPlugin<ExtBillView, BillFormData> {
    public DynamicObject onDataLoad(LoadDataEvent event) {
        return billData.getDataObject();
    }
}
