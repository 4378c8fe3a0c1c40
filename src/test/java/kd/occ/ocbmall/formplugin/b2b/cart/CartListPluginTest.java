/*
 * Drives the cart list page through a scripted Runner and checks the printed transcript by regex.
 * Each run loads the shared base data and the cart lines, logs in user 6000 on channel 6100, opens
 * the cart list and then plays the test's commands. The tests cover loading with validity, prices
 * and promotions, quantity edits, selection totals, ordering, deleting and navigation. DATA is
 * also reused by ItemDetailPluginTest.
 */
package kd.occ.ocbmall.formplugin.b2b.cart;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Runner;

class CartListPluginTest {
    /** org 6010 supplies channel 6100 (relation A), and so does channel 6101 (B); item 6301 (aux S/L), 6302, 6303 not for sale */
    static final String DATA = "data {\"bos_user\": [{\"id\": 6000}], \"bos_org\": [{\"id\": 6010, \"name\": \"org\"}], \"bd_currency\": [{\"id\": 6001, \"sign\": \"¥\"}],"
            + "\"ocdbd_channel\": [{\"id\": 6100, \"name\": \"oc\", \"currency\": 6001, \"pricechannel\": 6100}, {\"id\": 6101, \"name\": \"sc\"}],"
            + "\"bd_measureunits\": [{\"id\": 6020, \"name\": \"瓶\"}],"
            + "\"bd_auxproperty\": [{\"id\": 6050, \"name\": \"规格\", \"flexfield\": \"f1\", \"values\": [{\"id\": 6051, \"name\": \"S\"}, {\"id\": 6052, \"name\": \"L\"}]}],"
            + "\"bd_material\": [{\"id\": 6040, \"auxptyentry\": [{\"auxpty\": 6050}]}], \"ocdbd_auxpty\": [{\"id\": 6060, \"material\": 6040, \"name\": \"S\", \"f1\": 6051}],"
            + "\"ocdbd_iteminfo\": [{\"id\": 6301, \"name\": \"A\", \"number\": \"A1\", \"material\": 6040, \"orderunit\": 6020, \"status\": \"C\", \"enable\": \"1\", \"thumbnail\": \"a.png\"},"
            + "{\"id\": 6302, \"name\": \"B\", \"orderunit\": 6020, \"status\": \"C\", \"enable\": \"1\"}, {\"id\": 6303, \"name\": \"C\", \"orderunit\": 6020, \"status\": \"C\", \"enable\": \"0\"}],"
            + "\"ocdbd_itemprice\": [" + price(6401, 6301, 0, 0, 10) + "," + price(6402, 6301, 6060, 0, 8) + "," + price(6403, 6301, 0, 10, 9) + ","
            + price(6404, 6302, 0, 0, 5) + "," + price(6405, 6303, 0, 0, 4) + "],"
            + "\"ocdpm_promotion\": [" + promotion(6601, "", "满减,折扣", "2099-12-31") + "," + promotion(6602, ", \"salechannel\": 6101", "买赠/换购", "2099-12-31") + ","
            + promotion(6603, "", "降价", "2020-12-31") + "]}";

    /**
     * An auxpty of 0 marks a price for any variant, and minqty is the quantity from which the
     * price applies. Org, unit and currency are fixed to 6010, 6020 and 6001.
     */
    static String price(int id, int item, int auxpty, int minqty, int price) {
        return "{\"id\": " + id + ", \"saleorg\": 6010, \"item\": " + item + ", \"auxpty\": " + auxpty + ", \"minqty\": " + minqty
                + ", \"unit\": 6020, \"currency\": 6001, \"price\": " + price + "}";
    }

    /**
     * more is spliced in raw after the channel entry, so a non-empty value must start with a
     * comma. Every promotion covers item 6301 for channel 6100.
     */
    static String promotion(int id, String more, String labels, String until) {
        return "{\"id\": " + id + ", \"saleorg\": 6010, \"status\": \"C\", \"labels\": \"" + labels + "\", \"describe\": \"P" + id
                + "\", \"effectivedate\": \"2020-01-01\", \"expirationdate\": \"" + until + "\", \"itementry\": [{\"item\": 6301}],"
                + " \"channelentry\": [{\"channel\": 6100}]" + more + "}";
    }

    /**
     * Each line belongs to user 6000, channel 6100 and org 6010; as in promotion, more must begin
     * with a comma.
     */
    static String cart(int id, int item, int qty, String more) {
        return "{\"id\": " + id + ", \"user\": 6000, \"orderchannel\": 6100, \"saleorg\": 6010, \"item\": " + item + ", \"unit\": 6020, \"qty\": " + qty + more + "}";
    }

    /** the cart: S of A x2, B x1, C x3 (not for sale) from the org; A x12 from channel 6101; another user's line */
    static final String CARTS = "data {\"ocepfp_cart\": [" + cart(6501, 6301, 2, ", \"auxpty\": 6060, \"supplyrelation\": \"A\"") + ","
            + cart(6502, 6302, 1, ", \"supplyrelation\": \"A\"") + "," + cart(6503, 6303, 3, ", \"supplyrelation\": \"A\"") + ","
            + cart(6504, 6301, 12, ", \"salechannel\": 6101, \"supplyrelation\": \"B\"") + ","
            + "{\"id\": 6505, \"user\": 6001, \"orderchannel\": 6100, \"saleorg\": 6010, \"item\": 6302, \"unit\": 6020, \"qty\": 1}]}";

    /**
     * The cart lines are stored before login and open, so the page finds them when it loads.
     */
    static String run(String... lines) {
        List<String> all = new ArrayList<>(List.of(DATA, CARTS, "login 6000 6100", "open ocepfp_cartlist"));
        all.addAll(List.of(lines));
        return new Runner().run(all.toArray(new String[0]));
    }

    @Test
    void loadsTheUsersLinesWithValidityPromotionAndPrices() {
        String out = run("show");
        assertTrue(out.matches("(?s).*assistattr = S.*itemname = A.*price_show = ¥8.00/瓶.*status = 1\\s+statusname = 有效\\s+supplier = org.*"
                + "amount_show = ¥5.00.*itemname = B.*itemname = C.*statusname = 失效.*amount = 108.*price = 9.*supplier = sc.*"), out);
        assertTrue(out.contains("control promotion {row0.hidden=false, row3.hidden=false}"), out);
        assertFalse(out.contains("[4]"), out);
    }

    @Test
    void quantityChangeRepricesTheRowStoresItAndAZeroBecomesOne() {
        // Rows 0 and 1 are selected. A quantity of 0 on row 0 becomes 1, giving 8 and totals of 8
        // + 5 = 13 over 2 pieces. Then 4 on row 1 gives 20 and totals of 28 over 5. Both
        // quantities are written back to 6501 and 6502.
        String out = run("select goodslist 0 1", "set qty 0 0", "show", "set qty 4 1", "show", "show entity ocepfp_cart");
        assertTrue(out.matches("(?s).*set qty 0 0.*amount = 8\\s+amount_show = ¥8.00.*qty = 1\\s.*totalamount = 13\\s+totalqty = 2.*"
                + "set qty 4 1.*amount = 20\\s+amount_show = ¥20.00.*totalamount = 28\\s+totalqty = 5.*"), out);
        assertTrue(out.matches("(?s).*entity ocepfp_cart\\s+6501.*qty = 1\\s.*6502.*qty = 4\\s.*"), out);
    }

    @Test
    void selectionAndSelectAllCountTheTotals() {
        // Totals count only the selected rows. Rows 0 and 1 give 16 + 5 = 21 over 3 pieces. All
        // rows give 16 + 5 + 12 + 108 = 141 over 18, with the invalid C line included. None gives
        // 0. Setting the selectall field selects all four rows.
        String out = run("select goodslist 0 1", "show", "select goodslist all", "show", "select goodslist none", "show",
                "set selectall true", "show");
        assertTrue(out.matches("(?s).*totalamount = 21\\s+totalqty = 3\\s+control goodslist \\{selected=\\[0, 1\\]\\}.*"
                + "selectall = true\\s+totalamount = 141\\s+totalqty = 18.*selectall = false\\s+totalamount = 0\\s+totalqty = 0.*"
                + "set selectall true.*selectall = true\\s+totalamount = 141.*selected=\\[0, 1, 2, 3\\].*"), out);
    }

    @Test
    void demandOrderOpensOnlyForOneSupplierAndGoodsForSale() {
        // Rows 0 and 3 have different supply relations, rows 1 and 2 include the invalid C line,
        // and rows 0 and 1 pass. The use command switches back to the cart list, so the button
        // opens the demand order a second time, as the {2} in the pattern requires.
        String out = run("select goodslist 0 3", "click createorderbtn", "select goodslist 1 2", "item createorder",
                "select goodslist 0 1", "item createorder", "use ocepfp_cartlist", "click createorderbtn");
        assertTrue(out.contains("message: 请选择相同的订货渠道供货方的商品进行订货。"), out);
        assertTrue(out.contains("message: 存在失效的商品，下单失败。"), out);
        assertTrue(out.matches("(?s)(.*opened ocepfp_demandorder \\(MainTab\\) \\{orderchannelid=6100, saleorgid=6010, salechannelid=0, cartids=6501,6502\\}){2}.*"), out);
    }

    @Test
    void deletesChosenLinesOneLineAndTheLinesNotForSale() {
        // The three deletions remove a single row, the lines not for sale, and a selected row.
        // Afterwards only 6501 and the other user's 6505 stay stored. Each deletion shows a toast,
        // asks for the cart count to update and refreshes the page.
        String out = run("row goodslist 1", "click deletecart", "click batchdelete", "select goodslist 1", "click delete", "show", "show entity ocepfp_cart");
        assertTrue(out.matches("(?s)(.*toast: .*\\s+.*global action shopcar.updateCartCount\\s+.*refreshed){3}.*"), out);
        assertTrue(out.matches("(?s).*goodslist:\\s+\\[0\\]\\s.*itemname = A.*entity ocepfp_cart\\s+6501.*6505.*"), out);
        assertFalse(out.contains("[1]") || out.contains("  6502") || out.contains("  6503") || out.contains("  6504"), out);
    }

    @Test
    void goesToPickGoodsAndLeaves() {
        // Picking goods opens the quick order page with no parameters, and exit closes the cart
        // list.
        String out = run("item selectgoods", "item exit");
        assertTrue(out.matches("(?s).*opened ocepfp_quickorder \\(MainTab\\) \\{\\}.*\\[ocepfp_cartlist\\] closed.*"), out);
    }
}
