/*
 * Drives the product-family detail form ocbmall_spudetail, where picking one value per spec
 * resolves a single item. That item's price, pictures and description then fill the form and feed
 * ordering and adding to the cart. Each test goes through run, which loads the shared data, logs
 * in at channel 4001 with relation 4101 and opens family 4901, and then checks fragments of the
 * Runner's text output. In these tests, adding to the cart before a full pick writes nothing.
 */
package kd.occ.ocbmall.formplugin.nb2b.order;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class SpuDetailTest {
    /**
     * Family 4901 has spec 4911 with red and blue and spec 4912 with M, L and XL. Red-M maps to
     * item 4205 and blue-L to 4206, so XL maps to no item. Item 4205 has a general price of 59 and
     * a channel-4001 price of 55 with discount 10.
     */
    static final String DATA = ("data {'bos_user': [{'id': 1}], 'bos_org': [{'id': 10, 'name': 'o'}],"
            + "'ocdbd_channel': [{'id': 4001, 'name': 'shop', 'currency': 4801, 'pricechannel': 4001}],"
            + "'ocdbd_channel_authorize': [{'id': 4101, 'orderchannel': 4001, 'saleorg': 10, 'salechannel': 0, 'enable': '1'}],"
            + "'bd_currency': [{'id': 4801, 'priceprecision': 2}],"
            + "'ocdbd_iteminfo': [{'id': 4205, 'name': 'tee red M', 'orderunit': 4503, 'material': 4304, 'thumbnail': 't.png', 'picture1': 'p1.png',"
            + "'picture2': 'p2.png', 'description_tag': '<p>red</p>'}, {'id': 4206, 'name': 'tee blue L', 'orderunit': 4503}],"
            + "'ocdbd_itemprice': [{'saleorg': 10, 'channel': 0, 'item': 4205, 'unit': 4503, 'currency': 4801, 'price': 59},"
            + "{'saleorg': 10, 'channel': 4001, 'item': 4205, 'unit': 4503, 'currency': 4801, 'price': 55, 'discount': 10}],"
            + "'ocdbd_spu': [{'id': 4901, 'name': 'tee', 'entryentity_spec': [{'specid': 4911}, {'specid': 4912}]}],"
            + "'ocdbd_spu_specvalue': [{'id': 4921, 'name': 'red', 'group': 4911}, {'id': 4922, 'name': 'blue', 'group': 4911},"
            + "{'id': 4931, 'name': 'M', 'group': 4912}, {'id': 4932, 'name': 'L', 'group': 4912}, {'id': 4933, 'name': 'XL', 'group': 4912}],"
            + "'ocdbd_spu_map': [{'spuid': 4901, 'itemid': 4205, 'entryentity': [{'mapspecid': 4911, 'mapspecvalueid': 4921}, {'mapspecid': 4912, 'mapspecvalueid': 4931}]},"
            + "{'spuid': 4901, 'itemid': 4206, 'entryentity': [{'mapspecid': 4911, 'mapspecvalueid': 4922}, {'mapspecid': 4912, 'mapspecvalueid': 4932}]}]}")
            .replace('\'', '"');

    /**
     * Puts the data, the login and the opening of family 4901 in front of each test's own
     * commands.
     */
    static String run(String... lines) {
        String[] script = new String[lines.length + 3];
        script[0] = DATA;
        script[1] = "login 1 4001 4101";
        script[2] = "open ocbmall_spudetail spuid=4901";
        System.arraycopy(lines, 0, script, 3, lines.length);
        return new Runner().run(script);
    }

    @Test
    void loadsSpuSpecSelectorsAndLoginContext() {
        String out = run("show");
        assertTrue(out.contains("spuskuname = tee") && out.contains("spuspecid1 = 4911") && out.contains("spuspecid2 = 4912"), out);
        assertTrue(out.contains("control spuspecflex1 {added=[{clickable=true, id=spuspecvalue4911_4921, name=red}, {clickable=true, id=spuspecvalue4911_4922, name=blue}]}"), out);
        // XL maps to no item, so its chip is not clickable and is greyed.
        assertTrue(out.contains("{clickable=false, id=spuspecvalue4912_4933, name=XL, fc=#d9d9d9}"), out);
        assertTrue(out.contains("orderchannelid = #4001 shop") && out.contains("currencyid = #4801") && out.contains("saleorgid = #10 o"), out);
        // Under the mall portal the window caption becomes the family name.
        assertTrue(new Runner().run("portal mall", DATA, "open ocbmall_spudetail spuid=4901").contains("client setCaption [tee]"));
    }

    @Test
    void pickingOneValuePerSpecResolvesTheSku() {
        // Blue with M matches no item, so the item stays empty at price 0. Switching to red gives
        // red-M, and clicking red again unselects it and clears the item.
        String out = run("click spuspecvalue4911_4922", "click spuspecvalue4912_4931", "show", "click spuspecvalue4911_4921", "show",
                "click spuspecvalue4911_4921", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("itemid = null") && shows[1].contains("price = 0") && shows[1].contains("spuskuname = tee\n"), shows[1]);
        // 55 less the 10 percent discount gives 49.5; the general price 59 is not used.
        assertTrue(shows[2].contains("itemid = #4205 tee red M") && shows[2].contains("price = 49.5"), shows[2]);
        assertTrue(shows[2].contains("control htmlap {content=<p>red</p>}") && shows[2].contains("control imageap {url=http://localhost/ierp/attachment/download.do?path=t.png}"), shows[2]);
        // The unselected blue chip falls back to black text with a grey border.
        assertTrue(shows[2].contains("control spuspecvalue4911_4922 {fc=#000000, s={b={b=1px_solid_#999999") && shows[3].contains("itemid = null"), out);
    }

    @Test
    void switchesPictureAndPlaysVideo() {
        // Clicking the second small picture makes p2 the main picture; the video button then hides
        // the picture and plays the video.
        String out = run("click spuspecvalue4911_4921", "click spuspecvalue4912_4931", "click imageap2", "show", "click btn_video", "show");
        String[] shows = out.split("> show");
        assertTrue(shows[1].contains("thumnail = p2.png") && shows[1].contains("control imageap {url=http://localhost/ierp/attachment/download.do?path=p2.png, visible=true}"), out);
        assertTrue(shows[2].contains("control videoap {playing=true, visible=true}") && shows[2].contains("path=p2.png, visible=false}"), out);
    }

    @Test
    void ordersNowAndAddsToCart() {
        // The first add comes before any pick and writes nothing, which the single success message
        // confirms. Ordering then opens the sale order with the resolved item, unit 4503 and qty
        // 2.
        String out = run("op addcart", "click spuspecvalue4911_4921", "click spuspecvalue4912_4931", "set qty 2", "op order", "op addcart", "show entity ocepfp_cart");
        assertTrue(out.contains("opened ocbsoc_saleorder_dp (MainNewTabPage) {saleorgid=10, salechannelid=0, orderchannelid=4001, itemid=4205, unitid=4503, auxptyid=0, qty=2, isfromitemdetail=true}"), out);
        assertTrue(out.contains("badge shopcar 1") && out.contains("success: 成功加入购物车！") && out.contains("item = #4205 tee red M") && out.contains("qty = 2"), out);
        assertTrue(out.indexOf("success: ") == out.lastIndexOf("success: "), out);
        // With the dialog parameter set, the add goes through the unit dialog, which receives the
        // resolved item, unit, qty and price, and no Java error line appears.
        out = run("data {\"ocbase_sysparam\": [{\"key\": \"multiunitorder\", \"value\": \"B\"}]}", "op addcart", "click spuspecvalue4911_4921", "click spuspecvalue4912_4931",
                "set qty 2", "op addcart", "op ok", "show entity ocepfp_cart");
        assertTrue(out.contains("opened ocdma_selectunitqty (Modal) {cartInfo=CartInfo{item=4205, unit=4503, qty=2, price=49.5") && out.contains("qty = 2"), out);
        assertTrue(out.contains("[ocbmall_spudetail] success: 成功加入购物车！") && !out.contains("! java"), out);
    }
}
