/*
 * Covers the gift-choice popup that the valet order form opens when its promotion button is
 * clicked. Each test loads two promotion policies and opens saved order 11504. It then presses the
 * promotion button and drives the popup with script lines. Finally it matches a regex against the
 * transcript. The popup lists five gift rows, zero-based: juice (0), tissue (1), cup (2), add-on
 * cup (3), tissue (4).
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelectPromotionListTest {
    /** order 11504 (water x12, juice x3) earns: 11800 (any 1 group) juice or tissue x2 (N, group 11810), or a cup (combination, 11811);
     * 11801 (all groups) up to 3 cups at 1.00 (N, 11812) and a tissue (combination, 11813) */
    static final String POLICIES = """
            data {"bos_appparam": [{"app": "ocdpm", "org": 11010, "key": "openpromotion", "value": true}],
            "ocdpm_promotionpolicy": [{"id": 11800, "saleorg": 11010, "enable": "1", "item": 11400, "condition": "A", "achieve": 10,
              "betweengrouptype": 1102931071542367232, "gifts": [
                {"presentgroupno": 11810, "giftitem": 11401, "giftunit": 11430, "giftqty": 2, "giftprice": 0, "ingrouptype": 1102930620486668288},
                {"presentgroupno": 11810, "giftitem": 11403, "giftunit": 11430, "giftqty": 2, "giftprice": 0, "ingrouptype": 1102930620486668288},
                {"presentgroupno": 11811, "giftitem": 11402, "giftunit": 11430, "giftqty": 1, "giftprice": 0, "ingrouptype": 1102930547782602752}]},
              {"id": 11801, "saleorg": 11010, "enable": "1", "item": 11401, "condition": "A", "achieve": 2, "betweengrouptype": 1102930993175991296,
              "gifts": [{"presentgroupno": 11812, "giftitem": 11402, "giftunit": 11430, "giftqty": 3, "giftprice": 1.00, "ingrouptype": 1102930620486668288},
                {"presentgroupno": 11813, "giftitem": 11403, "giftunit": 11430, "giftqty": 1, "giftprice": 0, "ingrouptype": 1102930547782602752}]}]}
            """;

    /**
     * The policies are loaded before the order opens, so the button press on 11504 finds them. The
     * base data and login come first, from the valet order form test's run.
     */
    static String run(String... lines) {
        List<String> all = new ArrayList<>(List.of(POLICIES, "open ocepfp_valetorder pkId=11504", "item promotionexecutebtn"));
        all.addAll(List.of(lines));
        return ValetOrderBillPluginTest.run(all.toArray(new String[0]));
    }

    @Test
    void loadsTheGiftChoicesAndWritesThePromotionResultsIntoTheOrder() {
        // The first show prints the popup and its five rows. The add-on cup row costs 1 each for 3
        // cups, so its sum is 3. After switching back to the order form, the second show needs at
        // least seven promotion entry lines.
        String out = run("show", "use ocepfp_valetorder", "show");
        assertTrue(out.matches("(?s).*opened ocepfp_selectpromotion \\(Pop, 600px\\) \\{orderid=11504\\}\\s+\\S+ page 1: 5 rows.*"
                + "item = #11401 juice.*item = #11403 tissue.*item = #11402 cup.*presentprice = 1\\s+presentsumamount = 3.*item = #11403 tissue"
                + ".*form ocepfp_valetorder.*promotion_entry:(.*pmt_itemid = #\\d+){7}.*"), out);
    }

    @Test
    void defaultsTakeTheWholeQuantityWhereThereIsNoChoice() {
        // Rows 2 and 4 offer one fixed gift each, so they default to a quantity of 1 and their
        // quantity cells are locked. Row 4 also starts ticked. Rows 0 and 3 start at 0.
        String out = run("show");
        assertTrue(out.matches("(?s).*\\[2\\][^\\[]*reqqty = 1.*\\[4\\][^\\[]*reqqty = 1.*control promotionlist \\{row1.selboxdisabled=true, "
                + "row4.selboxdisabled=true, selected=\\[4\\]\\}\\s+control reqqty \\{row2.disabled=true, row4.disabled=true\\}.*"), out);
        assertTrue(out.matches("(?s).*\\[0\\][^\\[]*reqqty = 0.*\\[3\\][^\\[]*reqqty = 0.*"), out);
    }

    @Test
    void choosingAGiftChoosesItsGroupAndLeavingItClearsTheQuantities() {
        // Ticking juice also ticks tissue (row 1), since both share one gift group. Unticking both
        // clears the quantity that was set on row 1 back to 0.
        String out = run("row promotionlist 0", "select promotionlist 0 4", "show", "set reqqty 1 1", "select promotionlist 4", "show");
        assertTrue(out.matches("(?s).*selected=\\[0, 4, 1\\].*\\[1\\][^\\[]*reqqty = 0.*selected=\\[4\\].*"), out);
    }

    @Test
    void requestedQuantityOfAnAddOnGiftPricesIt() {
        // Two add-on cups at 1 each give a sum of 2.
        String out = run("set reqqty 2 3", "show");
        assertTrue(out.matches("(?s).*\\[3\\][^\\[]*presentprice = 1\\s+presentsumamount = 2\\s.*reqqty = 2.*"), out);
    }

    @Test
    void confirmChecksTheChoiceThenWritesTheGiftsIntoTheOrder() {
        // Each failing confirm must leave its own message, in this order. The first fails with
        // nothing ticked. The next fails with the quantities in a group summing to zero. The next
        // fails when juice 2 plus tissue 1 exceed the group's total of 2. The last failure ticks
        // two groups of a policy that allows only one. The final confirm succeeds and writes four
        // gift lines into the order.
        String out = run("select promotionlist none", "item confirm", "row promotionlist 0", "select promotionlist 0 4", "item confirm",
                "set reqqty 2 0", "set reqqty 1 1", "item confirm", "set reqqty 1 0", "select promotionlist 0 1 2 4", "item confirm",
                "set reqqty 2 3", "select promotionlist 0 1 3 4", "item confirm", "show");
        assertTrue(out.matches("(?s).*请至少勾选1个赠品组.*“1,2”中,同结果组下同一个赠品组的“指定明细数量”加起来必须大于0。"
                + ".*“1,2”中,同结果组下同一个赠品组中的“指定明细数量”之和不能大于“指定合计总数量”;.*“1,2,3”中勾选的赠品组数量不能超过"
                + ".*\\[ocepfp_selectpromotion\\] closed.*form ocepfp_valetorder.*\\[2\\][^\\[]*ispresent = true\\s+ispromotion = true\\s+itemid = #11401 juice"
                + ".*\\[3\\][^\\[]*amount = 2\\s.*ispromotion = true\\s+itemid = #11402 cup.*taxprice = 1\\s"
                + ".*\\[4\\][^\\[]*itemid = #11403 tissue.*\\[5\\][^\\[]*itemid = #11403 tissue.*promotion_entry:.*promotionupdatetime = 20.*"), out);
        // The single cup (group 11811) was never confirmed, so no promotion entry may name it.
        assertFalse(out.matches("(?s).*promotion_entry:.*presentgroupno_id = 11811.*"), out);
    }

    @Test
    void closingWithoutConfirmTakesThePromotionOffTheOrder() {
        // Closing without confirming leaves only the two original goods lines and clears the
        // promotion update time.
        String out = run("close", "show");
        assertTrue(out.matches("(?s).*\\[ocepfp_selectpromotion\\] closed.*goodslist:\\s+\\[0\\].*\\[1\\][^\\[]*promotion_entry:\\s+promotionupdatetime = null.*"), out);
    }

    @Test
    void doubleClickOnAGiftOpensNothing() {
        String out = run("dblclick promotionlist 0");
        assertFalse(out.matches("(?s).*dblclick.*opened.*"), out);
    }
}
