/*
 * Read-only view of a valet order: the edit click opens the valet-order form in a main tab for the
 * current bill, with a localized title, and every other click is handled by the demand-order view
 * plugin.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import kd.bos.dataentity.resource.ResManager;
import kd.occ.ocepfp.common.entity.OpenParam;
import kd.occ.ocepfp.core.form.event.ClickEvent;

/**
 * 代客下单查看插件
 */
public class ValetOrderViewPlugin extends DemandOrderViewPlugin {

    @Override
    protected void onClick(ClickEvent event) {
        String eventId = event.getId();
        switch (eventId) {
            case "edit":
                OpenParam openParam = new OpenParam();
                openParam.setTarget(OpenParam.OpenTarget.MainTab);
                openParam.setViewId("ocepfp_valetorder");
                // The bill's pkvalue tells the opened form which record to load.
                openParam.setPkValue(getBillData().get("pkvalue"));
                String title = ResManager.loadKDString("\u4ee3\u5ba2\u4e0b\u5355-\u7f16\u8f91", "ValetOrderViewPlugin_0",
                        "occ-ocbmall-formplugin");
                openParam.setTitle(title);
                view.showView(openParam);
                break;
            default:
                super.onClick(event);
        }
    }
}
