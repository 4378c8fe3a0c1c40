// Stand-in for the channel portal's plugin base: the view and form data it serves, and the hooks the portal engine
// (ExtDynamicView) calls, all empty here.
package kd.occ.ocepfp.core.form.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.event.CloseEvent;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.SelectAllEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.form.view.base.ExtDynamicView;

public class ExtDynamicViewPlugin<V extends ExtDynamicView<D>, D extends BillFormData> {
    protected V view;
    protected D billData;

    public void setView(V view) {
        this.view = view;
        this.billData = view.getBillData();
    }

    public V getView() {
        return view;
    }

    public D getBillData() {
        return billData;
    }

    public D getModel() {
        return billData;
    }

    public void afterDataLoad(LoadDataEvent event) {
    }

    public void afterBindData(LoadDataEvent event) {
    }

    protected void onClick(ClickEvent event) {
    }

    protected void onToolbarClick(ToolbarClickEvent event) {
    }

    protected void onDataChange(DataChangeEvent event) {
    }

    protected void beforeQueryF7(SelectDataEvent event) {
    }

    protected void beforeF7HanderData(DataChangeEvent event, List<SelectedRow> selectRows) {
    }

    protected void onRowSelected(SelectAllEvent event) {
    }

    protected void onRowSelectedAll(SelectAllEvent event) {
    }

    protected void onRowDoubleClick(SelectionEvent event) {
    }

    protected void beforeOperation(SelectionEvent event, DynamicObject[] dataObjects) {
    }

    protected void afterOperation(SelectionEvent event, DynamicObject[] dataObjects, boolean isSuccess) {
    }

    public void onMessageCallBack(MessageCallBackEvent event) {
    }

    public void afterClose(CloseEvent event) {
    }
}
