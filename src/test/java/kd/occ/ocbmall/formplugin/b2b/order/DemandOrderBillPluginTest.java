/*
 * Drives the demand order bill through Runner as user 1 on channel 7100. It checks opening from
 * the cart, from a single item and blank, and what stored bills lock. It also covers F7 filters,
 * confirmations after a promotion, repricing, order quantity rules, field cascades, receipt
 * offsets, currency and invoice rules, submit checks, promotions and the pages the bill opens.
 * Most tests open a bill, play commands and assert substrings through has. Some split the
 * transcript at a command to check the state before and after it.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class DemandOrderBillPluginTest {
    /**
     * Item 7400 sells by the box 7431 (12 bottles) at 60 with a 5% discount. Item 7401 sells by
     * the bottle at 8, with a minimum of 12 in steps of 6, and 7402 is disabled. Account 7510
     * holds 500 and 7511 holds 80. Policy 7800 gives two 7403 at 10 of 7400, and 7801 takes 10 off
     * at 100 of 7401.
     */
    private static final String DATA = """
            data {"bos_user": [{"id": 1}, {"id": 7200, "entryentity": [{"dpt": 7011}]}, {"id": 7201, "entryentity": [{"dpt": 7014}]}],
            "bos_org": [{"id": 7010, "fiscompany": true, "fisaccounting": true}, {"id": 7011, "parent": 7012}, {"id": 7012, "parent": 7010, "orgpattern": 7013},
              {"id": 7014, "parent": 7015}, {"id": 7015, "parent": 7010, "orgpattern": 7013}],
            "bos_org_structure": [{"org": 7012, "level": 2}, {"org": 7015, "level": 2}],
            "ocbase_sysparam": [{"key": "orgpattern", "value": "7013"}, {"id": 7001, "key": "orderquantitystrongcontrol", "value": "true"}],
            "bd_accountingsys_base": [{"baseacctorg": 7010, "exratetable": 7031, "basecurrrency": 7040}],
            "bd_exrate": [{"exratetable": 7031, "orgcur": 7041, "cur": 7040, "excval": 7.1, "effectdate": "2026-01-01"}],
            "bd_currency": [{"id": 7040}, {"id": 7041}], "bos_billtype": [{"id": 100000}, {"id": 100004}], "bd_bizbusinesstype": [{"id": 7700}, {"id": 7701}],
            "bos_billtypeparameter": [{"billformid": "ocbsoc_saleorder", "billtype": 100000, "customerowner": "A", "businesstype": 7700},
              {"billformid": "ocbsoc_saleorder", "billtype": 100004, "customerowner": "B", "businesstype": 7701}],
            "ocdbd_channel": [{"id": 7100, "currency": 7040, "paytype": "A", "slaeorginfo": [{"saleorginfonum": 7010, "saler": 7200, "department": 7011},
              {"saleorginfonum": 7010, "saler": 7201, "department": 7014}]}, {"id": 7102, "name": "总代"}, {"id": 7103, "currency": 7041}],
            "ocdbd_channeluser": [{"user": 1, "channel": 7100}],
            "ocdbd_channel_authorize": [{"id": 7300, "orderchannel": 7100, "saleorg": 7010, "supplyrelation": "A", "enable": "1", "isdefault": true},
              {"id": 7301, "orderchannel": 7100, "saleorg": 7010, "salechannel": 7102, "supplyrelation": "B", "enable": "1"}],
            "ocdbd_deliveryaddress": [{"id": 7600, "orderchannel": 7100, "status": "C"}],
            "ocdbd_vehicle": [{"id": 7090, "status": "C", "enable": "1", "channelentryentity": [{"channelid": 7100}]}],
            "bd_warehouse": [{"id": 7610, "org": 7010, "enable": "1"}], "bd_taxrate": [{"id": 7420, "taxrate": 13}],
            "bd_measureunits": [{"id": 7430, "name": "瓶"}, {"id": 7431, "name": "箱"}],
            "bd_material": [{"id": 7410, "taxrate": 7420, "baseunit": 7430}, {"id": 7411, "taxrate": 7420, "baseunit": 7430}],
            "bd_multimeasureunit": [{"material": 7410, "unit": 7431, "numerator": 12, "denominator": 1}],
            "ocdbd_iteminfo": [{"id": 7400, "material": 7410, "orderunit": 7431, "baseunit": 7430, "status": "C", "enable": "1"},
              {"id": 7401, "material": 7411, "orderunit": 7430, "baseunit": 7430, "status": "C", "enable": "1"},
              {"id": 7402, "material": 7411, "orderunit": 7430, "status": "C", "enable": "0"},
              {"id": 7403, "material": 7411, "orderunit": 7430, "status": "C", "enable": "1"}],
            "ocdbd_itemprice": [{"saleorg": 7010, "item": 7400, "unit": 7431, "currency": 7040, "price": 60, "policyprice": 0, "discount": 5},
              {"saleorg": 7010, "item": 7401, "unit": 7430, "currency": 7040, "price": 8, "policyprice": 0, "discount": 0}],
            "ocdbd_orderquantity": [{"saleorg": 7010, "item": 7401, "unit": 7430, "qty": 6, "minqty": 12}],
            "ocdbd_incentiveaccount": [{"id": 7510, "accounttype": "A", "issupportitem": "0"}, {"id": 7511, "accounttype": "B", "issupportitem": "0"}],
            "ocdbd_receiptoffset": [{"id": 7500, "type": "2", "status": "C", "enable": "1", "moneyaccountid": 7510, "createtime": "2026-01-01"},
              {"id": 7501, "type": "1", "status": "C", "enable": "1", "moneyaccountid": 7511, "createtime": "2026-01-02"}],
            "ocdbd_accountbalance": [{"settleorg": 7010, "channel": 7100, "currency": 7040, "accounttype": 7510, "balance": 500},
              {"settleorg": 7010, "channel": 7100, "currency": 7040, "accounttype": 7511, "balance": 80}],
            "ocdbd_orderlinetype": [{"id": 1275450144497713152, "isdefault": true, "offsettype": "0", "enable": "1", "status": "C"},
              {"id": 1275450424601722880, "offsettype": "2", "enable": "1", "status": "C"},
              {"id": 7520, "offsettype": "1", "moneyaccountid": 7511, "enable": "1", "status": "C"}],
            "ocdpm_promotionpolicy": [{"id": 7800, "saleorg": 7010, "enable": "1", "item": 7400, "condition": "A", "achieve": 10, "giftitem": 7403,
              "giftunit": 7430, "giftqty": 2, "giftprice": 0, "betweengrouptype": 1102930993175991296},
              {"id": 7801, "saleorg": 7010, "enable": "1", "item": 7401, "condition": "B", "achieve": 100, "deductamount": 10}],
            "ocepfp_cart": [{"id": 7902, "user": 1, "item": 7402, "qty": 1}, {"id": 7900, "user": 1, "item": 7400, "qty": 12}],
            "ocepfp_demandorder": [{"id": 7950, "billstatus": "A", "billtypeid": 100000, "isvaletorder": "0", "orderchannelid": 7100,
              "balancechannelid": 7100, "saleorgid": 7010, "supplierid": 7300, "settleorgid": 7010, "settlecurrency": 7040, "promotionupdatetime": "2026-12-01",
              "goodslist": [{"id": 7951, "itemid": 7400, "unitid": 7431, "alterqty": 12, "qty": 12, "taxprice": 60, "taxamount": 720},
                {"id": 7952, "itemid": 7403, "alterqty": 2, "ispresent": true, "ispromotion": true}],
              "promotion_entry": [{"id": 7954, "promotionpolicyid": 7800, "pmt_itemid": 7403, "pmt_ispresent": true}],
              "recentryentity": [{"id": 7953, "receiptoffsetid": 7500, "accounttypeid": 7510}, {"id": 7955, "receiptoffsetid": 7501, "accounttypeid": 7511}]},
              {"id": 7960, "billstatus": "B", "billtypeid": 100004, "isvaletorder": "0", "orderchannelid": 7100, "saleorgid": 7010, "salechannelid": 7102,
              "supplierid": 7301, "settlecurrency": 7040, "goodslist": [{"id": 7961, "itemid": 7401, "alterqty": 12, "qty": 12, "taxprice": 8, "taxamount": 96}]}]}
            """;
    /**
     * Turns promotions on for org 7010; only the tests that need them load it.
     */
    private static final String OPEN_PROMOTION = "data {\"bos_appparam\": [{\"app\": \"ocdpm\", \"org\": 7010, \"key\": \"openpromotion\", \"value\": true}]}";
    private static final String CART = "open ocepfp_demandorder cartids=7902,7900 orderchannelid=7100 saleorgid=7010 salechannelid=0";
    /**
     * Each test appends the item id and the quantity.
     */
    private static final String QUICK = "open ocepfp_demandorder orderchannelid=7100 saleorgid=7010 salechannelid=0 auxpty=0 itemId=";

    /**
     * The data and the login come first, then the test's commands.
     */
    private static String run(String... lines) {
        String[] all = new String[lines.length + 2];
        all[0] = DATA;
        all[1] = "login 1 7100 7300";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return new Runner().run(all);
    }

    /**
     * On failure, the message shows the output from the login onward.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + " in\n" + out.substring(Math.max(0, out.indexOf("> login"))));
    }

    @Test
    void cartOrderTakesTheMarketableCartLinesPricedAndSubmitDeletesThem() {
        String out = run(CART, "show", "op submit", "show entity ocepfp_cart");
        has(out, "itemid = #7400", "taxprice = 60", "pricediscount = 3", "taxamount = 684", "alterbaseqty = 144", "sub_warehouseid = #7610",
                "supplierid = #7300", "billtypeid = #100000", "settleorgid = #7010", "regionid = #7012", "usedamount = 500", "sumunrecamount = 184",
                "operation submit done", "entity ocepfp_cart\n  7902\n");
        assertFalse(out.contains("itemid = #7402") || out.contains("\n  7900\n"), out);
    }

    @Test
    void quickOrderOpensOneLine() {
        // 12 bottles at 8 give 96.
        has(run(QUICK + "7401 qty=12", "show"), "itemid = #7401", "taxamount = 96", "totalqtyview = 12");
    }

    @Test
    void blankOrderTakesTheLoginChannelsDefaultsOrAsksForAChannel() {
        // Defaults come from channel 7100: its vehicle, its pay type, and the first sale info
        // row's saler 7200 and department 7011. The business type 7700 comes from bill type
        // 100000. The rate is 1 because the settlement currency is the base one. User 2 has no
        // channel, so the second open only gives a message.
        String out = run("open ocepfp_demandorder", "show", "login 2", "open ocepfp_demandorder");
        has(out, "vehicleid = #7090", "deliveryway = B", "salerid = #7200", "departmentid = #7011", "paytype = A", "exchangerate = 1",
                "businesstypeid = #7700", "message: 未设置用户渠道");
    }

    @Test
    void savedOrderIsLockedByStatusBillTypeAndPromotionUntilUnsubmitted() {
        // Before unsubmit, draft 7950 with an executed promotion locks its gift row, bill type and
        // saler, and hides the promotion button. Unsubmitting the submitted 7960 returns it to
        // status A and unlocks these.
        String[] out = run("open ocepfp_demandorder pkId=7950", "show", "open ocepfp_demandorder pkId=7960", "show", "op unsubmit", "show").split("> op unsubmit");
        has(out[0], "itemid {row1.disabled=true}", "supplierid {disabled=false}", "totalamountview = 720", "availablebalance = 500",
                "billtypeid {disabled=true}", "salerid {disabled=true}", "promotionexecutebtn {hidden=true}");
        has(out[1], "billstatus = A", "billtypeid {disabled=false}", "promotionexecutebtn {hidden=false}");
    }

    @Test
    void f7ListsOfferOnlyTheAllowedRows() {
        // Items leave out the disabled 7402, and salers are the channel's two. Suppliers are
        // limited to relation A, and receipt offsets leave out 7500 and 7501.
        String out = run("open ocepfp_demandorder", "f7 billtypeid", "f7 orderchannelid", "f7 itemid 0", "f7 salerid", "f7 regionid",
                "f7 receiptoffsetid 0", "f7 supplierid", "f7 orderlinetypeid 0");
        has(out, "[id in [100000, 100004]]", "#7100\n", "[id in [7400, 7401, 7403]]", "[id in [7200, 7201]]", "#7012\n> f7 receipt",
                "(id not in [7500, 7501]), enable = 1, status = C]\n> f7 supplierid", "(supplyrelation = A)]\n    #7300\n>", "#7520\n");
    }

    @Test
    void changesAfterAPromotionAskToRevokeItFirst() {
        // Changing 7950's quantity first asks to revoke the promotion and keeps 12. Confirming
        // clears the promotion entries and drops the gift 7403.
        String[] out = run("open ocepfp_demandorder pkId=7950", "set alterqty 24 0", "show", "confirm yes", "show").split("> confirm yes");
        has(out[0], "confirm: 检测到已执行促销", "alterqty = 12");
        has(out[1], "promotion_entry:\n  promotionupdatetime = null");
        assertFalse(out[1].contains("#7403"), out[1]);
    }

    @Test
    void goodsLinesRepriceOnItemPriceAndGiftChanges() {
        // Marking row 0 as a gift zeroes its amount and switches it to the order line type with
        // offsettype 2, which then locks. The added row gets seq 2, material 7411 and the default
        // address.
        String out = run(QUICK + "7400 qty=12", "op addentry", "set itemid 7401 1", "set alterqty 12 1", "set ispresent true 0", "set price -5 1", "show");
        has(out, "receiveaddress = #7600", "materialid = #7411", "taxamount = 0\n", "orderlinetypeid = #1275450424601722880",
                "orderlinetypeid {row0.disabled=true}", "taxprice = 1.13", "seq = 2");
    }

    @Test
    void orderQuantityRuleRaisesTheQuantityUnderStrongControlOnlyWarnsOtherwise() {
        // Under strong control, 13 is not a multiple of 6, so it is raised to 18 along with the
        // messages. Once the parameter is reloaded as false, 13 stays and only the suggestion
        // shows.
        String[] out = run(QUICK + "7401 qty=10", "set alterqty 13 0", "show",
                "data {\"ocbase_sysparam\": [{\"id\": 7001, \"key\": \"orderquantitystrongcontrol\", \"value\": \"false\"}]}",
                "set alterqty 13 0", "show").split("> data \\{\"ocbase_sysparam");
        has(out[0], "第1行商品批准数量需大于12(瓶)。", "为6(瓶)的倍数。当前购买数量建议为18", "alterqty = 18");
        has(out[1], "当前购买数量建议为18", "alterqty = 13");
    }

    @Test
    void salesmanSetsTheDepartmentAndItsRegion() {
        // Saler 7201 gives department 7014 and, from the department's level-2 parent, region 7015.
        has(run("open ocepfp_demandorder", "set salerid 7201", "show"), "departmentid = #7014", "regionid = #7015");
    }

    @Test
    void orderChannelSupplierAndBillTypeChangesResetWhatDependsOnThem() {
        // Channel 7103 brings currency 7041 and clears the items. Supplier 7301 brings sale
        // channel 7102, relation B and fresh goods rows. Bill type 100004 clears the supplier and
        // sale org and sets business type 7701. The split puts each set command in its own part.
        String out = run(CART, "set orderchannelid 7103", "show", "set supplierid 7301", "show", "set billtypeid 100004", "show");
        String[] part = out.split("> set ");
        has(part[1], "settlecurrency = #7041", "itemid = null");
        has(part[2], "salechannelid = #7102", "supplierid = #7301 总代", "supplyrelation = B", "goodslist:\n  hastax");
        has(part[3], "supplierid = null", "businesstypeid = #7701", "saleorgid = null");
    }

    @Test
    void receiptOffsetsStayWithinTheBalanceAndThePrepaymentRowStays() {
        // 100 exceeds 7511's 80, so it is refused and reset to 0. 50 gives 500 + 50 = 550 received
        // and 684 − 550 = 134 left. The prepayment row 0 cannot be deleted. Order line type 7520
        // ties the offset to 7511 for its full 80, 580 in all, and locks both offset rows.
        String[] out = run(CART, "set usedamount 100 1", "show", "set usedamount 50 1", "show", "select recentryentity 0", "op delentry1",
                "set orderlinetypeid 7520 0", "show").split("> set usedamount 50");
        has(out[0], "抵扣金额不能大于可用余额。", "usedamount = 0\n  regionid");
        has(out[1], "sumrecamount = 550", "sumunrecamount = 134", "不能删除预付款默认行。", "sumrecamount = 580", "receiptoffsetid {row0.disabled=true, row1.disabled=true}");
    }

    @Test
    void currencyAndInvoiceTypeChangeRateAndRequiredFields() {
        // Currency 7041 takes the rate 7.1 from the exchange table. Invoice type 1 opens and
        // requires the invoice taker, while type 2 locks it.
        String out = run("open ocepfp_demandorder", "set settlecurrency 7041", "set invoicetype 1", "show", "set invoicetype 2", "show");
        has(out, "exchangerate = 7.1", "invoeicetakerid {disabled=false, required=true}", "invoeicetakerid {disabled=true, required=false}");
    }

    @Test
    void submitAsksToSkipThePromotionAndRefusesMissingFields() {
        // With promotions on, a cart order without promotion results asks first, then submits to
        // status B. A blank supplier or bill type cancels the submit with a message.
        String out = run(OPEN_PROMOTION, CART, "op submit", "confirm yes", "show", "open ocepfp_demandorder", "set supplierid null", "op submit",
                "open ocepfp_demandorder pkId=7950", "set billtypeid null", "op submit");
        has(out, "confirm: 检测到当前订单无促销结果", "toast: 提交成功!", "billstatus = B", "请填写“供货关系”。", "operation submit cancelled\n  [ocepfp_demandorder] message",
                "请填写“单据类型”。");
    }

    @Test
    void promotionAddsGiftsAndDeductionsOrOpensTheGiftChoiceAndRevokes() {
        // Row 0 reaches 10 boxes, earning two 7403 gifts, and row 1 has 18 × 8 = 144, which gets
        // 10 off to 134. Revoking restores 144 and removes the gift. After 7800 is reloaded
        // without a condition, the execute button opens the promotion choice popup instead.
        String out = run(OPEN_PROMOTION, QUICK + "7400 qty=12", "op addentry", "set itemid 7401 1", "set alterqty 18 1", "op save",
                "item toolbarap promotionexecutebtn", "show", "item toolbarap promotionrevokebtn", "show",
                "data {\"ocdpm_promotionpolicy\": [{\"id\": 7800, \"saleorg\": 7010, \"enable\": \"1\", \"item\": 7400, \"achieve\": 10, \"giftitem\": 7403, \"giftprice\": 1}]}",
                "item toolbarap promotionexecutebtn");
        String[] part = out.split("> item toolbarap promotionrevokebtn");
        has(part[0], "执行促销成功！", "itemid = #7403", "ispromotion = true", "promotiondiscount = 10", "taxamount = 134", "actualdeductamount = 10");
        has(part[1], "撤销促销成功！", "taxamount = 144", "opened ocepfp_selectpromotion (Pop, 600px) {orderid=");
        assertFalse(part[1].contains("#7403"), part[1]);
    }

    @Test
    void flowRecordsAndSupplementOpenWithTheOrdersParams() {
        // Row 1's account 7511 is passed to the flow record list. The supplement popup gets 7950's
        // channel, org and currency.
        has(run("open ocepfp_demandorder pkId=7950", "row recentryentity 1", "click queryamount", "item toolbarap additemsupplementbtn"),
                "opened ocepfp_flowrecordlist (MainTab) {orderchannelid=7100, saleorgid=7010, salechannelid=0, accountTypeid=7511}",
                "opened ocepfp_selectsupplement (Pop, 600px) {channelid=7100, customerid=0, orgid=7010, setcurrencyid=7040}");
    }
}
