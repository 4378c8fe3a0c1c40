/*
 * Exercises the quick-order catalogue form ocbmall_quickorder under the default, mall and custom
 * portals by feeding command lines to a Runner and matching fragments of its text output. The
 * shared data holds one ordering channel, its supplier relations, items, prices, a unit
 * conversion, labels, followed items and an existing cart line. run logs in, and each test then
 * opens the form with its own parameters. Outputs with several shows are split on '> show', so
 * piece 1 is the first show and piece 0 everything before it.
 */
package kd.occ.ocbmall.formplugin.nb2b.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Runner;

class QuickOrderTest {
    /**
     * Written with single quotes, which are swapped for double quotes at the end. Relation 4101
     * sells through salechannel 0 and 4102 through 4002, while 4103 is disabled, as is item 4204.
     * Apple 4202 has a general price and a channel-4001 price, carries label 4451 and is followed
     * by user 1; orange 4201 already has 3 units in the cart.
     */
    static final String DATA = ("data {'bos_user': [{'id': 1, 'name': 'u'}],"
            + "'ocdbd_channel': [{'id': 4001, 'name': 'shop', 'currency': 4801, 'pricechannel': 4001}],"
            + "'ocdbd_channel_authorize': [{'id': 4101, 'name': 'org', 'orderchannel': 4001, 'saleorg': 10, 'salechannel': 0, 'enable': '1'},"
            + "{'id': 4102, 'name': 'dist', 'orderchannel': 4001, 'saleorg': 10, 'salechannel': 4002, 'enable': '1'},"
            + "{'id': 4103, 'name': 'off', 'orderchannel': 4001, 'saleorg': 10, 'enable': '0'}],"
            + "'bos_org': [{'id': 10, 'name': 'o'}], 'bd_currency': [{'id': 4801, 'priceprecision': 2}], 'bd_measureunits': [{'id': 4501, 'precision': 0}, {'id': 4502, 'precision': 2}],"
            + "'bd_material': [{'id': 4301, 'baseunit': 4501}], 'bd_multimeasureunit': [{'material': 4301, 'unit': 4502, 'numerator': 12, 'denominator': 1}],"
            + "'mdr_item_class': [{'id': 4601, 'fullname': 'drink.juice'}],"
            + "'mdr_item_brand': [{'id': 4401, 'name': 'b1', 'enable': '1'}, {'id': 4402, 'name': 'b2', 'enable': '1'}, {'id': 4404, 'name': 'boff', 'enable': '0'}],"
            + "'ocdbd_item_label': [{'id': 4451, 'name': 'new', 'enable': '1', 'entryentity': [{'item': 4202}]}],"
            + "'ocdbd_iteminfo': [{'id': 4201, 'number': 'Q1', 'name': 'orange', 'status': 'C', 'enable': '1', 'material': 4301, 'orderunit': 4501,"
            + "'assistunit': 4502, 'itembrands': 4401, 'itemclassentity': [{'goodsclasssid': 4601}]},"
            + "{'id': 4202, 'number': 'Q2', 'name': 'apple', 'status': 'C', 'enable': '1', 'material': 4301, 'orderunit': 4501, 'itembrands': 4402},"
            + "{'id': 4204, 'number': 'Q4', 'name': 'orange off', 'status': 'C', 'enable': '0', 'orderunit': 4501}],"
            + "'ocdbd_itemprice': [{'saleorg': 10, 'channel': 0, 'item': 4201, 'unit': 4501, 'currency': 4801, 'price': 6.5},"
            + "{'saleorg': 10, 'channel': 0, 'item': 4202, 'unit': 4501, 'currency': 4801, 'price': 7},"
            + "{'saleorg': 10, 'channel': 4001, 'item': 4202, 'unit': 4501, 'currency': 4801, 'price': 6.8}],"
            + "'ocdbd_item_attention': [{'user': 1, 'itemid': 4202}],"
            + "'ocepfp_cart': [{'user': 1, 'item': 4201, 'unit': 4501, 'qty': 3, 'orderchannel': 4001, 'saleorg': 10, 'salechannel': 0}]}").replace('\'', '"');
    /**
     * Appending this parameter row makes adding to the cart go through the unit-and-quantity
     * dialog instead of writing the cart directly.
     */
    static final String UNIT_DIALOG = "data {\"ocbase_sysparam\": [{\"key\": \"multiunitorder\", \"value\": \"B\"}]}";

    /**
     * Logs user 1 into channel 4001 with relation 4101, but leaves opening the form to each test,
     * so tests can pass open parameters or set a portal first.
     */
    static String run(String... lines) {
        List<String> script = new ArrayList<>(List.of(DATA, "login 1 4001 4101"));
        script.addAll(List.of(lines));
        return new Runner().run(script.toArray(new String[0]));
    }

    @Test
    void catalogueOfSupplierWithPricesCartAndAssistQuantities() {
        String out = run("open ocbmall_quickorder", "show");
        // Apple shows its channel price 6.8 rather than the general 7. 0.08 is consistent with a
        // quantity of 1 divided by unit 4502's factor of 12, kept at that unit's two decimals.
        assertTrue(out.contains("itemname = orange") && out.contains("itemprice = 6.5") && out.contains("itemprice = 6.8"), out);
        assertTrue(out.contains("isattention = true") && out.contains("cartqty_t = 3") && out.contains("assistqty_t = 0.08"), out);
        assertFalse(out.contains("itemname = orange off") || out.contains("itemprice = 7\n"), out);
        // While results are present the empty-search panel stays hidden, and the card view is the
        // starting view.
        assertTrue(out.contains("control searchpanel {visible=false}") && out.contains("control tableview {visible=false}"), out);
    }

    @Test
    void searchTextAndItemClassRestrictTheListAndShowTheBanner() {
        String out = run("open ocbmall_quickorder searchtext=oran", "show");
        assertTrue(out.contains("itemname = orange\n") && !out.contains("itemname = apple") && out.contains("searchtext = \"oran\""), out);
        // A text that matches nothing leaves no item rows and reveals the search panel.
        out = run("open ocbmall_quickorder searchtext=xyz", "show");
        assertTrue(!out.contains("itemname") && out.contains("searchtext = \"xyz\"") && out.contains("control searchpanel {visible=true}"), out);
        // The class filter keeps only orange, the item in class 4601. Its banner turns the class
        // fullname's dot into ' > '.
        out = run("open ocbmall_quickorder classid=4601", "show");
        assertTrue(out.contains("itemname = orange") && !out.contains("itemname = apple") && out.contains("searchtext = \"drink > juice\""), out);
    }

    @Test
    void defaultSupplierIsTheChannelsEnabledRelationAndRefreshReloads() {
        // This login gives no relation, so the supplier defaults to the enabled relation 4101.
        // Pear has no price and stays hidden until itempricepermitzero is set and the list is
        // refreshed.
        String out = new Runner().run(DATA, "login 1 4001", "open ocbmall_quickorder",
                "data {\"ocdbd_iteminfo\": [{\"id\": 4203, \"name\": \"pear\", \"status\": \"C\", \"enable\": \"1\"}]}", "op refresh", "show",
                "data {\"ocbase_sysparam\": [{\"key\": \"itempricepermitzero\", \"value\": \"true\"}]}", "op refresh", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("supplier_plat_ = #4101 org") && !shows[1].contains("pear") && shows[2].contains("itemname = pear"), out);
        // Channel 4999 has no record and no relation; the form still opens, and its item list
        // output starts directly with label_first.
        assertTrue(new Runner().run(DATA, "login 1 4999", "open ocbmall_quickorder", "show").contains("itemlist:\n  label_first"));
    }

    @Test
    void catalogueLeavesOutWhatTheSupplierMayNotSellToTheChannel() {
        // The sale control bans apple only for salechannel 0, which is relation 4101's, so apple
        // vanishes under 4101 and returns after switching to 4102.
        String out = run("data {\"ocdbd_itemnsalecontrol\": [{\"saleorg\": 10, \"salechannel\": 0, \"orderchannel\": 4001, \"item\": 4202}]}",
                "open ocbmall_quickorder", "show", "click supplierfilter_4102", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("itemname = orange") && !shows[1].contains("itemname = apple") && shows[2].contains("itemname = apple"), out);
    }

    @Test
    void filterChipsMarkTheSupplierAndShowMoreOrFewer() {
        StringBuilder brands = new StringBuilder("data {\"mdr_item_brand\": [");
        // Adds twenty enabled brands, 4405 to 4424, for twenty-two enabled brands alongside b1 and
        // b2; a comma goes before every entry but the first.
        for (int i = 4405; i < 4425; i++) brands.append(i > 4405 ? "," : "").append("{\"id\": ").append(i).append(", \"name\": \"x").append(i).append("\", \"enable\": \"1\"}");
        String out = run(brands + "]}", "open ocbmall_quickorder", "show");
        // The first view stops at chip 4422, twenty chips in all, and offers show-more for the
        // rest.
        assertTrue(out.contains("control brand_showmore {visible=true}") && out.contains("id=brandfilter_4422") && !out.contains("brandfilter_4423"), out);
        // The selected supplier chip 4101 gets the theme colour and border, disabled relation 4103
        // gets no chip, and the default portal hides the F7 supplier and label fields.
        assertTrue(out.contains("control supplierfilter_4101 {fc=themeColor, s={b={b=1px_solid_themeColor") && !out.contains("supplierfilter_4103"), out);
        assertTrue(out.contains("control supplier_plat_ {visible=false}") && out.contains("control label_plat_ {visible=false}"), out);
        // Show-more adds the remaining 4423 and 4424, hide makes 4424 invisible again, and ticking
        // brand 4424, which no item carries, empties the list.
        out = run(brands + "]}", "open ocbmall_quickorder", "click brand_showmore", "show", "click brand_hide", "show", "click brandfilter_4424", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("brand_odd = 4423,4424") && shows[1].contains("id=brandfilter_4424, name=x4424") && shows[1].contains("control brand_hide {visible=true}"), out);
        assertTrue(shows[2].contains("control brandfilter_4424 {visible=false}") && shows[2].contains("control brand_showmore {visible=true}"), out);
        assertTrue(shows[2].contains("itemname = apple") && !shows[3].contains("itemname"), out);
    }

    @Test
    void chipsFilterByBrandLabelAndSupplierAndUntick() {
        // A second click on the same chip unticks it, so each show reflects one filter: brand b2,
        // then label new (apple carries both), then supplier 4102.
        String out = run("open ocbmall_quickorder", "click brandfilter_4402", "show", "click brandfilter_4402", "click labelfilter_4451", "show",
                "click labelfilter_4451", "click supplierfilter_4102", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("itemname = apple") && !shows[1].contains("itemname = orange"), shows[1]);
        assertTrue(shows[2].contains("itemname = apple") && !shows[2].contains("itemname = orange"), shows[2]);
        assertTrue(shows[3].contains("itemname = orange") && shows[3].contains("supplier_plat_ = #4102 dist") && shows[3].contains("priceuq = 10_4001_4201_0_4501_4801_1_4002_B"), shows[3]);
    }

    @Test
    void switchesViewAndOpensItemDetailFromCardAndTable() {
        // Row 1 of the card list is apple, so the card thumbnail opens apple with qty 1, while the
        // table thumbnail opens orange from its first row.
        String out = run("open ocbmall_quickorder", "click vectorap_table", "row itemlist 1", "click thumbnailpanelap", "click thumbnailpanelap_t", "show");
        assertTrue(out.contains("control cardview {visible=false}") && out.contains("control tableview {visible=true}"), out);
        assertTrue(out.contains("opened ocbmall_itemdetail (NewTabPage) {itemid=4202, orderchannelid=4001, salechannelid=0, saleorgid=10, currencyid=4801, unitid=4501, qty=1}"), out);
        assertTrue(out.contains("opened ocbmall_itemdetail (NewTabPage) {itemid=4201,"), out);
        // Under the mall portal the detail opens inside b2b_mall in a new window, with the detail
        // form named by targetFormId.
        out = run("portal mall", "open ocbmall_quickorder", "click thumbnailpanelap");
        assertTrue(out.contains("opened b2b_mall (NewWindow) {targetFormId=ocbmall_itemdetail, itemid=4201,"), out);
    }

    @Test
    void togglesCommonUseAndAttentionWithTheBadge() {
        // Table row 1 is apple: unticking its attention removes the only attention row and zeroes
        // the badge. commonuse_no acts on the current card, orange, whose card and table flags
        // both turn on.
        String out = run("open ocbmall_quickorder", "row tableentry 1", "click attention_yes_t", "click commonuse_no", "show",
                "show entity ocdbd_item_attention", "show entity ocdbd_item_commonuse");
        assertTrue(out.contains("badge attention 0") && out.contains("entity ocdbd_item_attention\nentity"), out);
        assertTrue(out.contains("iscommonuse = true") && out.contains("iscommonuse_t = true") && !out.contains("isattention = true"), out);
        assertTrue(out.contains("entity ocdbd_item_commonuse\n  1000") && out.contains("itemid = 4201"), out);
    }

    @Test
    void quickFiltersAndTheHeaderStarStart() {
        // isfrommaintop opens on followed items only; op all lifts that, and op mycommonuse then
        // keeps only orange, which has just been marked as common use.
        String out = run("open ocbmall_quickorder isfrommaintop=true", "show", "op all", "show", "click commonuse_no", "op mycommonuse", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("itemname = apple") && !shows[1].contains("itemname = orange"), shows[1]);
        assertTrue(shows[2].contains("itemname = apple") && shows[2].contains("itemname = orange"), shows[2]);
        assertTrue(shows[3].contains("itemname = orange") && !shows[3].contains("itemname = apple"), shows[3]);
    }

    @Test
    void tableQuantityAndAssistQuantityConvertByTheUnitRows() {
        // Unit 4502 holds 12 of 4501: 30 over 12 gives 2.5, and 2 assist units back give 24.
        String out = run("open ocbmall_quickorder", "set qty_t 30 0", "show", "set assistqty_t 2 0", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("assistqty_t = 2.5") && shows[2].contains("qty_t = 24\n") && shows[2].contains("assistqty_t = 2\n"), out);
    }

    @Test
    void addsToCartFromCardDirectlyOrThroughTheUnitDialog() {
        // Orange already has 3 in the cart, so adding 2 brings that line to 5, and the cart badge
        // still counts one line.
        String out = run("open ocbmall_quickorder", "set qty 2 0", "op addcart", "show", "show entity ocepfp_cart");
        assertTrue(out.contains("badge shopcar 1") && out.contains("success: 成功加入购物车！") && out.contains("cartqty_t = 5") && out.contains("qty = 5"), out);
        // With the dialog parameter set, the direct add is cancelled and the dialog gets apple
        // with unit 0, qty 1 and price 6.8. The dialog proposes unit 4501; confirming with unit
        // 4502 and qty 3 writes a second cart line and reports success on the quick-order form.
        out = run(UNIT_DIALOG, "open ocbmall_quickorder", "row itemlist 1", "op addcart", "show", "set unit 4502", "set qty 3", "op ok",
                "use ocbmall_quickorder", "show", "show entity ocepfp_cart");
        assertTrue(out.contains("operation addcart cancelled") && out.contains("opened ocdma_selectunitqty (Modal) {cartInfo=CartInfo{item=4202, unit=0, qty=1, price=6.8"), out);
        assertTrue(out.contains("form ocdma_selectunitqty") && out.contains("unit = #4501") && out.contains("[ocbmall_quickorder] success: 成功加入购物车！"), out);
        assertTrue(out.contains("item = #4202 apple") && out.contains("unit = #4502") && out.contains("qty = 3"), out);
    }

    @Test
    void addsToCartFromTable() {
        // Apple is not yet in the cart, so four units make a second line and the badge shows 2.
        String out = run("open ocbmall_quickorder", "row tableentry 1", "set qty_t 4 1", "op addcart_t", "show", "show entity ocepfp_cart");
        assertTrue(out.contains("badge shopcar 2") && out.contains("cartqty_t = 4") && out.contains("item = #4202 apple"), out);
    }

    @Test
    void customPortalOpensOnAttentionAndSwitchesViewAndOpensDetail() {
        // The custom portal also opens on followed items and shows no brand chips, with show-more
        // hidden, but it fills the supplier field with 4101.
        String out = run("portal custom", "open ocbmall_quickorder isfrommaintop=true", "show", "op all", "click vectorap_table", "row itemlist 1",
                "click thumbnailpanelap", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("itemname = apple") && !shows[1].contains("itemname = orange") && !shows[1].contains("brandfilter"), shows[1]);
        assertTrue(shows[1].contains("supplier_plat_ = #4101 org") && shows[1].contains("control brand_showmore {visible=false}"), shows[1]);
        assertTrue(out.contains("opened ocbmall_itemdetail (NewTabPage) {itemid=4202,") && shows[2].contains("control tableview {visible=true}"), out);
    }

    @Test
    void customPortalTogglesCommonUseAndAttention() {
        // The custom portal's controls carry the _label_t and _yes_t names; both act on table row
        // 1, apple.
        String out = run("portal custom", "open ocbmall_quickorder", "row tableentry 1", "click attention_yes_label_t", "click commonuse_yes_t", "show",
                "show entity ocdbd_item_commonuse");
        assertTrue(out.contains("badge attention 0") && out.contains("iscommonuse_t = true") && out.contains("itemid = 4202"), out);
    }

    @Test
    void customPortalFiltersByF7SupplierBrandAndLabel() {
        // The supplier lookup keeps the enabled relations of channel 4001, dropping 4103, and the
        // brand lookup drops disabled 4404. Brands b1 and b2 with label new leave apple; clearing
        // the label and switching to 4102 leaves orange.
        String out = run("portal custom", "open ocbmall_quickorder", "f7 supplier_plat_", "f7 brand_plat_", "f7 label_plat_", "set brand_plat_ 4401,4402",
                "set label_plat_ 4451", "show", "set label_plat_ null", "set supplier_plat_ 4102", "show");
        assertTrue(out.contains("f7 ocdbd_channel_authorize [orderchannel = 4001 and (enable = 1)]\n    #4101 org\n    #4102 dist\n>"), out);
        assertTrue(out.contains("f7 mdr_item_brand [enable = 1]\n    #4401 b1\n    #4402 b2\n>") && out.contains("f7 ocdbd_item_label [enable = 1]"), out);
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("itemname = apple") && !shows[1].contains("itemname = orange"), shows[1]);
        assertTrue(shows[2].contains("itemname = orange") && shows[2].contains("priceuq = 10_4001_4201_0_4501_4801_1_4002_B"), shows[2]);
    }

    @Test
    void customPortalAddsToCartFromCardTableAndDialog() {
        // The card add puts orange's default 1 on top of its 3, giving 4; the table add creates
        // apple's line with 1.
        String out = run("portal custom", "open ocbmall_quickorder", "op addcart", "row tableentry 1", "op addcart_t", "show", "show entity ocepfp_cart");
        assertTrue(out.contains("badge shopcar 2") && out.contains("cartqty_t = 1") && out.contains("qty = 4"), out);
        // Here the dialog receives only the item id, and confirming still brings orange to 4.
        out = run("portal custom", UNIT_DIALOG, "open ocbmall_quickorder", "op addcart", "op ok", "show entity ocepfp_cart");
        assertTrue(out.contains("opened ocdma_selectunitqty (Modal) {itemid=4201}") && out.contains("qty = 4"), out);
    }

    @Test
    void customPortalOpensEmptyForAChannelWithoutSupplier() {
        // With no relation for channel 4999, the supplier field stays empty.
        String out = new Runner().run(DATA, "login 1 4999", "portal custom", "open ocbmall_quickorder", "show");
        assertTrue(out.contains("itemlist:\n  supplier_plat_ = null"), out);
    }

    @Test
    void customPortalQuickFilters() {
        // Apple is the only followed item and no item is marked as common use, so the second list
        // is empty.
        String out = run("portal custom", "open ocbmall_quickorder", "op myattention", "show", "op mycommonuse", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("itemname = apple") && !shows[1].contains("itemname = orange") && !shows[2].contains("itemname"), out);
    }
}
