/*
 * Handles clicks on the read-only demand order view. The edit button opens the same order in the
 * editable demand order form in a main tab, and every other click goes to the base plugin.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import kd.bos.dataentity.resource.ResManager;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;

/**
 * 要货订单查看插件
 */
public class DemandOrderViewPlugin extends ExtBillViewPlugin {

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "edit":
                // 编辑：打开要货订单
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.MainTab);
                openParam.setViewId("ocepfp_demandorder");
                // The edit form opens on the primary key held in the view's bill data, so it shows
                // the order being viewed.
                openParam.setPkValue(getBillData().get("pkvalue"));
                openParam.setTitle(ResManager.loadKDString("要货订单-编辑", "DemandOrderViewPlugin_0", "occ-ocbmall-formplugin"));
                view.showView(openParam);
                break;
            default:
                // Other buttons keep the base plugin's behaviour.
                super.onClick(event);
        }
    }
}
