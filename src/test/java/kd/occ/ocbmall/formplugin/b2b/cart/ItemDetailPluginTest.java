/*
 * Drives the item detail page of item 6301 through Runner, using CartListPluginTest's base data
 * without cart lines. It checks the shown item, the promotions of each supplier, repricing on
 * variant and quantity, adding to the cart and ordering at once. Transcripts are matched by regex.
 */
package kd.occ.ocbmall.formplugin.b2b.cart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Runner;

class ItemDetailPluginTest {
    /**
     * Supply relation A with no sale channel means the org itself supplies the item.
     */
    static final String OPEN = "open ocepfp_itemdetail orderchannelid=6100 saleorgid=6010 salechannelid=0 supplyrelation=A itemid=6301";

    static String run(String... lines) {
        List<String> all = new ArrayList<>(List.of(CartListPluginTest.DATA, "login 6000 6100"));
        all.addAll(List.of(lines));
        return new Runner().run(all.toArray(new String[0]));
    }

    @Test
    void showsTheItemWithPicturesAuxPropertyAndPrice() {
        // The stored S variant 6060 is preselected, so its price of 8 shows with quantity 1. Both
        // S and L are offered from the aux property's values.
        String out = run(OPEN, "show");
        assertTrue(out.matches("(?s).*currencysign = ¥.*flexauxpty1 = 6051\\s+flexfield1 = f1\\s+item = 6301\\s+itemname = A\\s+number = A1.*price = 8\\s.*"
                + "qty = 1\\s.*supplier = org.*unit = 6020\\s+unitname = 瓶.*"), out);
        assertTrue(out.contains("control flexauxpty1 {caption=规格, hidden=false, options=[{name=S, value=6051}, {name=L, value=6052}]}"), out);
        assertTrue(out.contains("control imggroup {images=[a.png]}"), out);
    }

    @Test
    void showsThePromotionsOfItsSupplier() {
        // Relation A shows only the org's promotion 6601 and its two labels. Relation B, through
        // channel 6101, shows only 6602 and its one label. 6603 has expired, and each view has one
        // row.
        String out = run(OPEN, "show", "open ocepfp_itemdetail orderchannelid=6100 saleorgid=6010 salechannelid=6101 supplyrelation=B itemid=6301", "show");
        assertTrue(out.matches("(?s).*describe = P6601\\s+validperiod = 2020/01/01 00:00 至 2099/12/31 00:00.*"
                + "control promotionlabel2_b \\{row0.hidden=false\\}\\s+control promotionlabel4_b \\{row0.hidden=false\\}.*"
                + "describe = P6602.*supplier = sc.*control promotionlabel1_b \\{row0.hidden=false\\}.*"), out);
        assertFalse(out.contains("describe = P6603") || out.contains("[1]"), out);
    }

    @Test
    void repricesOnAuxPropertyAndQuantityIncludingZero() {
        // L has no stored variant, so one is created with a seven-digit id and the general price
        // of 10 applies. Quantity 12 reaches minqty 10, giving 9, and 0 falls back to 10.
        // Returning to S reuses 6060 at 8.
        String out = run(OPEN, "set flexauxpty1 6052", "show", "set qty 12", "show", "set qty 0", "show", "set flexauxpty1 6051", "show");
        assertTrue(out.matches("(?s).*set flexauxpty1 6052.*auxptyid = (\\d{7}).*price = 10\\s.*set qty 12.*price = 9\\s.*set qty 0.*price = 10\\s.*"
                + "set flexauxpty1 6051.*auxptyid = 6060.*price = 8\\s.*"), out);
    }

    @Test
    void addsToTheCartMergingTheSameGoodsAndNotAZeroQuantity() {
        // Two adds of 2 merge into one line of 4, and an add of 0 changes nothing. The
        // backreference ties the line's auxpty to the new L variant row (f1 = 6052).
        String out = run(OPEN, "set flexauxpty1 6052", "set qty 2", "click addcart", "click addcart", "set qty 0", "click addcart",
                "show entity ocepfp_cart", "show entity ocdbd_auxpty");
        assertTrue(out.contains("global action shopcar.updateCartCount\n  [ocepfp_itemdetail] toast: 成功加入购物车。"), out);
        assertTrue(out.matches("(?s).*entity ocepfp_cart\\s+\\d+\\s+auxpty = #(\\d+) L\\s+currency = #6001\\s+item = #6301 A\\s+"
                + "materiel = #6040\\s+orderchannel = #6100 oc\\s+qty = 4\\s+salechannel = null\\s+saleorg = #6010 org\\s+supplyrelation = A\\s+"
                + "unit = #6020 瓶\\s+user = #6000\\s.*entity ocdbd_auxpty.*\\1\\s+f1 = 6052\\s+material = #6040\\s+name = L\\s*"), out);
    }

    @Test
    void ordersNowWithTheItemVariantAndQuantity() {
        // A quantity of 0 is passed on unchanged, together with the preselected variant 6060.
        String out = run(OPEN, "set qty 0", "click quickorder");
        assertTrue(out.contains("opened ocepfp_demandorder (MainTab) {orderchannelid=6100, saleorgid=6010, salechannelid=0, itemId=6301, auxpty=6060, qty=0}"), out);
    }
}
