/*
 * Tests the cart page against in-memory data driven through text commands. Each case seeds DATA,
 * logs in user 1, opens ocbmall_shopcar, then replays its own lines and asserts on the printed
 * transcript. The fixture holds three of user 1's lines across two suppliers, one line of another
 * user, a priced item and a status-B item without a price. It also holds a box-to-bottle
 * conversion and an order-quantity rule, so that totals, validity, quantity rounding, deletion and
 * ordering can each be checked with small worked numbers.
 */
package kd.occ.ocbmall.formplugin.nb2b.shopcar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;
import standin.Store;

class ShopCarEditTest {
    /** channel 5001 orders item 5006 (1 box 5004 = 12 bottles 5003, price 2, by 6 from 12) and the unaudited 5007;
     * cart: 5010 and 5011 from org 5008, 5012 from sale channel 5009, 5013 is another user's */
    private static final String DATA = "data {\"ocbase_sysparam\": [{\"id\": 5000, \"key\": \"multiunitorder\", \"value\": \"B\"}],"
            + "\"bos_org\": [{\"id\": 5008, \"name\": \"org\"}], \"bd_currency\": [{\"id\": 5002}],"
            + "\"ocdbd_channel\": [{\"id\": 5001, \"name\": \"buyer\", \"currency\": 5002, \"pricechannel\": 5001}, {\"id\": 5009, \"name\": \"dist\"}],"
            + "\"bd_material\": [{\"id\": 5005, \"baseunit\": 5003}],"
            + "\"bd_multimeasureunit\": [{\"id\": 5014, \"material\": 5005, \"unit\": 5004, \"numerator\": 12, \"denominator\": 1}],"
            + "\"ocdbd_iteminfo\": [{\"id\": 5006, \"name\": \"cola\", \"material\": 5005, \"assistunit\": 5004, \"status\": \"C\", \"enable\": \"1\"},"
            + "{\"id\": 5007, \"name\": \"juice\", \"material\": 5005, \"status\": \"B\", \"enable\": \"1\"}],"
            + "\"ocdbd_itemprice\": [{\"id\": 5015, \"saleorg\": 5008, \"channel\": 5001, \"item\": 5006, \"unit\": 5003, \"currency\": 5002, \"price\": 2}],"
            + "\"ocdbd_orderquantity\": [{\"id\": 5016, \"saleorg\": 5008, \"orderchannel\": 0, \"item\": 5006, \"unit\": 5003, \"minqty\": 12, \"qty\": 6}],"
            + "\"ocepfp_cart\": [" + cart(5010, 1, 5006, 24, 0) + "," + cart(5011, 1, 5007, 1, 0) + "," + cart(5012, 1, 5006, 6, 5009) + ","
            + cart(5013, 2, 5006, 9, 0) + "]}";

    /**
     * Builds one ocepfp_cart row as JSON, always in unit 5003, order channel 5001 and sale org
     * 5008; salechannel 0 makes the org itself the supplier, as the "org" group name in the show
     * tests bears out.
     */
    private static String cart(int id, int user, int item, int qty, int salechannel) {
        return "{\"id\": " + id + ", \"user\": " + user + ", \"item\": " + item + ", \"unit\": 5003, \"qty\": " + qty
                + ", \"orderchannel\": 5001, \"saleorg\": 5008, \"salechannel\": " + salechannel + "}";
    }

    /** the cart of user 1 opened (rows: 0 = 5012 of dist, 1 = 5010 and 2 = 5011 of org), then the lines given */
    private static String run(String... lines) {
        // A fresh Runner per call keeps each test's cart and login apart; the returned text is
        // what the second run call gives for the caller's lines only.
        Runner r = new Runner();
        r.run(DATA, "login 1", "open ocbmall_shopcar");
        return r.run(lines);
    }

    @Test
    void loadsUsersCartGroupedBySupplierWithPricesAndValidity() {
        String out = run("show");
        // Row 0 is 5012 of dist, 6 × price 2 = amount 12. Row 1 is 5010, 24 × 2 = 48, and 24
        // bottles / 12 per box = assistqty 2. Row 2 is 5011, item 5007 without a price, so price 0
        // and status 失效 (invalid).
        assertTrue(out.matches("(?s).*\\[0].*amount = 12\n.*gsuppliername = dist.*price = 2\n.*qty = 6\n.*status = 生效.*"
                + "\\[1].*amount = 48\n.*assistqty = 2\n.*gsuppliername = org.*qty = 24\n.*status = 生效.*\\[2].*price = 0\n.*status = 失效.*"), out);
        // 5013 (qty 9) belongs to user 2, so it must not be loaded.
        assertFalse(out.contains("qty = 9"), out);
        // Only the first row of a supplier group keeps its group panel, so row 2, the second org
        // line, hides it; with nothing ticked the unselect buttons start hidden.
        assertTrue(out.contains("control itemlist {row0.unselectallbtn.visible=false, row1.unselectallbtn.visible=false, row2.grouppanel.visible=false}"), out);
    }

    @Test
    void refreshReloadsTheCart() {
        // The data line adds 5017 (qty 48) after the page is open, so only the refresh click can
        // bring it onto the page.
        String out = run("data {\"ocepfp_cart\": [" + cart(5017, 1, 5006, 48, 0) + "]}", "click refresh", "show");
        assertTrue(out.contains("qty = 48"), out);
    }

    @Test
    void selectAllAndNoneSumTheLines() {
        String out = run("click selectall_btn", "show", "click selectnot_btn", "show");
        // All three lines ticked: amount 12 + 48 + 0 = 60, qty 6 + 24 + 1 = 31, boxes 0.5 + 2 =
        // 2.5, since item 5007 has no assist unit.
        assertTrue(out.contains("totalamount = 60\n  totalassistqty = 2.5\n  totalqty = 31\n  control itemlist {row0.selectallbtn.visible=false, row0.unselectallbtn.visible=true"), out);
        assertTrue(out.contains("selected=[0, 1, 2]}\n  control selectall_btn {visible=false}\n  control selectnot_btn {visible=true}"), out);
        // After select none every total falls back to 0.
        assertTrue(out.contains("totalamount = 0\n  totalassistqty = 0\n  totalqty = 0"), out);
    }

    @Test
    void groupButtonsSelectAndUnselectTheSuppliersLines() {
        // Row 1's group buttons act on both org lines, rows 1 and 2: amount 48 + 0 = 48, qty 24 +
        // 1 = 25, boxes 2.
        String out = run("row itemlist 1", "click selectallbtn", "show", "click unselectallbtn", "show");
        assertTrue(out.contains("totalamount = 48\n  totalassistqty = 2\n  totalqty = 25"), out);
        assertTrue(out.contains("selected=[1, 2]"), out);
        assertTrue(out.contains("totalqty = 0"), out);
    }

    @Test
    void rowClickSumsTheTickedLines() {
        // Rows 0 and 1 are ticked and the row click recalculates the totals: 12 + 48 = 60, boxes
        // 2.5, qty 6 + 24 = 30.
        String out = run("select itemlist 0 1", "row itemlist 0", "show");
        assertTrue(out.contains("totalamount = 60\n  totalassistqty = 2.5\n  totalqty = 30"), out);
    }

    @Test
    void deleteOneLineAfterConfirm() {
        // Row 2 is 5011. The first confirm answers no, so 5011 still appears in the stored entity;
        // the second answers yes.
        String out = run("row itemlist 2", "click btn_delete", "confirm no", "show entity ocepfp_cart", "click btn_delete", "confirm yes", "show entity ocepfp_cart");
        assertTrue(out.contains("confirm: 是否删除当前商品？"), out);
        // After yes, the cart badge shows 2, the count of user 1's remaining lines.
        assertTrue(out.matches("(?s).*5011.*confirm yes\n  \\[ocbmall_shopcar] badge shopcar 2\n.*"), out);
        // The last entity dump no longer holds 5011.
        assertFalse(out.substring(out.lastIndexOf("> show")).contains("5011"), out);
    }

    @Test
    void batchDeleteNeedsTickedLinesThenDeletesThem() {
        // The first click, with nothing ticked, only gives a message. Then 5012 and 5011 are
        // ticked and deleted.
        String out = run("click delete_btn", "select itemlist 0 2", "click delete_btn", "confirm yes", "show");
        assertTrue(out.contains("message: 请选择需要删除的数据进行删除。"), out);
        assertTrue(out.contains("confirm: 是否删除所选商品？"), out);
        assertTrue(out.contains("badge shopcar 1"), out);
        // Only row [0] remains, 5010 with qty 24, matching badge 1.
        assertTrue(out.matches("(?s).*itemlist:\n    \\[0]\n(      .*\n)*  control.*") && out.contains("qty = 24") && !out.contains("[1]"), out);
    }

    @Test
    void deleteOfLineGoneMeanwhileIsRefused() {
        Runner r = new Runner();
        // Delete is asked for on 5012, and the row is then removed from the store before the
        // confirm answer, so the page has to find it gone.
        r.run(DATA, "login 1", "open ocbmall_shopcar", "select itemlist 0", "click delete_btn");
        Store.delete("ocepfp_cart", 5012);
        String out = r.run("confirm yes");
        // Besides the missing-data message, the refusal leaves the badge untouched.
        assertTrue(out.contains("message: 数据不存在：5012") && !out.contains("badge"), out);
    }

    @Test
    void quantityFollowsTheOrderRuleAndIsStored() {
        // 20 fails the rule (at least 12 and a multiple of 6), so the next multiple, 24, is
        // suggested and set.
        String out = run("row itemlist 1", "set qty 20 1", "show", "show entity ocepfp_cart");
        assertTrue(out.contains("tip: 订货数量需大于等于12且为6的倍数，当前购买数量建议为24"), out);
        // Both the page row (amount 48, 2 boxes) and the stored 5010 carry qty 24.
        assertTrue(out.matches("(?s).*\\[1]\n      amount = 48\n      assistqty = 2\n.*qty = 24\n.*5010\n(    .*\n)*    qty = 24\n.*"), out);
    }

    @Test
    void assistQuantityConvertsToBottles() {
        // 3 boxes × 12 = 36 bottles and 36 × 2 = amount 72. 36 already meets the rule, so it is
        // stored unchanged.
        String out = run("row itemlist 1", "set assistqty 3 1", "show", "show entity ocepfp_cart");
        assertTrue(out.matches("(?s).*\\[1]\n      amount = 72\n      assistqty = 3\n.*qty = 36\n.*5010\n(    .*\n)*    qty = 36\n.*"), out);
    }

    @Test
    void placeOrderChecksTheLinesThenOpensTheOrderWithThem() {
        // Four attempts: nothing ticked; rows 0 and 1 from different suppliers (dist, org); rows 1
        // and 2, where 5011 is invalid; and row 1 alone, which passes.
        String out = run("op placeanorder", "select itemlist 0 1", "op placeanorder", "select itemlist 1 2", "op placeanorder",
                "select itemlist 1", "op placeanorder");
        assertTrue(out.contains("message: 请选择要提交的商品."), out);
        assertTrue(out.contains("message: 请选择相同的订货渠道供货方的商品进行订货。"), out);
        assertTrue(out.contains("message: 存在失效的商品，下单失败."), out);
        // The order tab receives the group's sale org, sale channel 0 (the org itself), order
        // channel, and the ticked cart ids.
        assertTrue(out.contains("opened ocbsoc_saleorder_dp (NewTabPage) {shopcarparam={\"saleOrgId\":5008,\"saleChannelId\":0,\"orderChannelId\":5001,\"cartIds\":\"5010\"}}"), out);
    }
}
