// Stand-in for the suite's B2B cart helper: the current user's cart rows (ocepfp_cart).
package kd.occ.ocbase.business.b2b;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.b2b.CartInfo;
import kd.occ.ocbase.common.util.UserUtil;

public class B2BCartHelper {
    /** adds each line to the cart: to the user's row of the same item, unit, aux property and supplier, else a new row */
    public static void updateCartInfo(List<CartInfo> cartInfos) {
        for (CartInfo c : cartInfos) {
            QFilter filter = new QFilter("user", "=", UserUtil.getCurrUserId()).and("item", "=", c.getItemId()).and("unit", "=", c.getUnitId())
                    .and("auxpty", "=", c.getAuxptyId()).and("orderchannel", "=", c.getOrderChannelId()).and("saleorg", "=", c.getSaleOrgId())
                    .and("salechannel", "=", c.getSaleChannelId());
            DynamicObject cart = BusinessDataServiceHelper.loadSingle("ocepfp_cart", "qty", filter.toArray());
            if (cart == null) {
                cart = BusinessDataServiceHelper.newDynamicObject("ocepfp_cart");
                DynamicObject item = BusinessDataServiceHelper.loadSingle(c.getItemId(), "ocdbd_iteminfo");
                cart.set("user", UserUtil.getCurrUserId());
                cart.set("item", c.getItemId());
                cart.set("unit", c.getUnitId());
                cart.set("auxpty", c.getAuxptyId());
                cart.set("orderchannel", c.getOrderChannelId());
                cart.set("saleorg", c.getSaleOrgId());
                cart.set("salechannel", c.getSaleChannelId());
                cart.set("currency", c.getCurrencyId());
                cart.set("materiel", item == null ? 0L : item.getLong("material_id"));
            }
            cart.set("qty", cart.getBigDecimal("qty").add(c.getQty() == null ? BigDecimal.ZERO : c.getQty()));
            SaveServiceHelper.save(new DynamicObject[] { cart });
        }
    }

    public static void updateCartQty(long cartId, BigDecimal qty) {
        DynamicObject cart = BusinessDataServiceHelper.loadSingle(cartId, "ocepfp_cart");
        if (cart == null) return;
        cart.set("qty", qty);
        SaveServiceHelper.save(new DynamicObject[] { cart });
    }

    public static int getShopCarCount() {
        return QueryServiceHelper.query("ocepfp_cart", "id", new QFilter("user", "=", UserUtil.getCurrUserId()).toArray()).size();
    }
}
