// Stand-in for the channel portal's bill view: loads the bill by pk (custom param pkId) or makes a new one, then
// onDataLoad, afterDataLoad, beforeBindData, afterBindData; refresh runs them again.
package kd.occ.ocepfp.core.form.view.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.metadata.Metadata;
import standin.Store;

public class ExtBillView extends ExtDynamicView<BillFormData> {
    public ExtBillView(FormShowParameter parameter, IFormView parent) {
        super(parameter, parent);
    }

    @Override
    protected BillFormData newData() {
        return new BillFormData(this);
    }

    @Override
    public void start() {
        Object pk = getFormShowParameter().getCustomParam("pkId");
        DynamicObject bill = pk == null ? null : Store.load(meta.entity(), pk);
        getModel().setDataEntity(bill != null ? bill : new DynamicObject(DynamicObjectType.of(meta.entity())));
        LoadDataEvent e = new LoadDataEvent(this, null, 0, 0);
        DynamicObject loaded = (DynamicObject) fire("onDataLoad", e);
        if (loaded != null) getModel().setDataEntity(loaded);
        fire("afterDataLoad", e);
        fire("beforeBindData", e);
        fire("afterBindData", e);
    }

    @Override
    public void refresh() {
        states.clear();
        record("refreshed");
        start();
    }

    /** the page the view shows: the view itself here */
    public ExtBillView getPageView() {
        return this;
    }

    public Metadata getMetadata() {
        return new Metadata(meta);
    }
}
