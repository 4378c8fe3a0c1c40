// Stand-in for the ordering app's unit-and-quantity dialog (ocdma_selectunitqty): it opens on the item handed in
// (custom param cartInfo, or itemid for the login channel and supplier) in its order unit; operation ok adds the
// chosen unit and quantity to the cart, then closes, returning the index handed in.
package standin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.business.b2b.B2BCartHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;
import kd.occ.ocbase.common.entity.b2b.CartInfo;

public class SelectUnitQtyPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        CartInfo cart = cart();
        DynamicObject item = BusinessDataServiceHelper.loadSingle(cart.getItemId(), "ocdbd_iteminfo");
        getModel().setValue("unit", item == null ? 0L : item.getLong("orderunit_id"));
        getModel().setValue("qty", cart.getQty() == null ? BigDecimal.ONE : cart.getQty());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (!"ok".equals(e.getOperateKey())) return;
        CartInfo cart = cart();
        cart.setUnitId(getModel().getDataEntity().getLong("unit_id"));
        cart.setQty((BigDecimal) getModel().getValue("qty"));
        cart.setOp("addcart");
        B2BCartHelper.updateCartInfo(List.of(cart));
        getView().returnDataToParent(getView().getFormShowParameter().getCustomParam("index"));
        getView().close();
    }

    private CartInfo cart() {
        CartInfo cart = (CartInfo) getView().getFormShowParameter().getCustomParam("cartInfo");
        if (cart != null) return cart;
        cart = new CartInfo();
        cart.setItemId(Store.toLong(getView().getFormShowParameter().getCustomParam("itemid")));
        cart.setOrderChannelId(B2BUserHelper.getLoginChannelId());
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(B2BUserHelper.getLoginSupplyRelationId(), "ocdbd_channel_authorize");
        if (supplier != null) {
            cart.setSaleOrgId(supplier.getLong("saleorg_id"));
            cart.setSaleChannelId(supplier.getLong("salechannel_id"));
        }
        return cart;
    }
}
