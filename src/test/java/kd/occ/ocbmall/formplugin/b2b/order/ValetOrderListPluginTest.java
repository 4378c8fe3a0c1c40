/*
 * Covers the valet order list, a grid of goods lines from orders the agent channel sells. Tests
 * check the status tabs, filters and lookups, and editing of the approved quantity and actual
 * price. They also check audit and unaudit, shipping confirmation, and turning a drop-ship order
 * into an order to the org. DATA is shared with the valet order form tests. Each run loads it,
 * logs in as user 11001 on channel 11100 and opens the list before the caller's script lines.
 * Every order but 11503 is dated to the current day, so it falls in the default recent time
 * filter.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Runner;

class ValetOrderListPluginTest {
    /** agent 11100 (user 11001) supplies shops 11101 and 11103 (channel property A) from org 11010, which supplies it (11302);
     * orders: 11500 submitted (a line and a gift), 11501 audited and shipped in part, 11502 audited drop-ship (bill type 11050,
     * trade type G), 11503 submitted long ago, 11504 saved with goods for the promotions */
    static final String DATA = """
            data {"bos_user": [{"id": 11001}], "bos_org": [{"id": 11010, "fiscompany": true}], "bd_currency": [{"id": 11040, "priceprecision": 2, "amtprecision": 2}],
            "bos_billtype": [{"id": 100000, "billformid": "ocbsoc_saleorder"}, {"id": 100004, "billformid": "ocbsoc_saleorder"}, {"id": 11050, "billformid": "ocbsoc_saleorder"}],
            "bos_billtypeparameter": [{"billformid": "ocbsoc_saleorder", "billtype": 100000, "customerowner": "A"},
              {"billformid": "ocbsoc_saleorder", "billtype": 100004, "customerowner": "B", "businesstype": 11061},
              {"billformid": "ocbsoc_saleorder", "billtype": 11050, "customerowner": "B", "businesstype": 11062, "tradetype": "G"}],
            "bd_bizbusinesstype": [{"id": 11061, "name": "分销"}, {"id": 11062, "name": "代发"}],
            "ocdbd_channel": [{"id": 11100, "enable": "1", "channelproperty": "B", "currency": 11040}, {"id": 11101, "name": "shop", "enable": "1", "channelproperty": "C", "currency": 11040},
              {"id": 11103, "channelproperty": "A", "currency": 11040}],
            "ocdbd_channeluser": [{"user": 11001, "channel": 11101}],
            "ocdbd_channel_authorize": [{"id": 11300, "orderchannel": 11101, "saleorg": 11010, "salechannel": 11100, "supplyrelation": "B", "enable": "1"},
              {"id": 11303, "orderchannel": 11103, "saleorg": 11010, "salechannel": 11100, "supplyrelation": "B", "enable": "1"},
              {"id": 11302, "orderchannel": 11100, "saleorg": 11010, "supplyrelation": "A", "enable": "1"}],
            "bd_taxrate": [{"id": 11420, "taxrate": 13}], "bd_measureunits": [{"id": 11430, "precision": 0}],
            "bd_material": [{"id": 11410, "taxrate": 11420}, {"id": 11411, "taxrate": 11420}],
            "ocdbd_iteminfo": [{"id": 11400, "name": "water", "material": 11410, "orderunit": 11430, "baseunit": 11430, "status": "C", "enable": "1"},
              {"id": 11401, "name": "juice", "material": 11411, "orderunit": 11430, "baseunit": 11430, "status": "C", "enable": "1"},
              {"id": 11402, "name": "cup", "material": 11411, "orderunit": 11430, "baseunit": 11430, "status": "C", "enable": "1"},
              {"id": 11403, "name": "tissue", "material": 11411, "orderunit": 11430, "baseunit": 11430, "status": "C", "enable": "1"}],
            "ocdbd_itemprice": [{"saleorg": 11010, "item": 11400, "unit": 11430, "currency": 11040, "price": 5, "policyprice": 0},
              {"saleorg": 11010, "item": 11401, "unit": 11430, "currency": 11040, "price": 10, "policyprice": 0}],
            "ocdbd_orderlinetype": [{"id": 1275450144497713152, "isdefault": true, "enable": "1", "status": "C"}],
            "ocepfp_demandorder": [
              {"id": 11500, "number": "DK-11500", "billstatus": "B", "signstatus": "A", "billtypeid": 100004, "supplierid": 11300, "supplyrelation": "B",
               "orderchannelid": 11101, "saleorgid": 11010, "salechannelid": 11100, "settlecurrency": 11040, "basecurrency": 11040, "exchangerate": 1,
               "hastax": true, "sumrecamount": 0, "orderdate": "TODAY", "goodslist": [
                {"id": 11510, "itemid": 11400, "materialid": 11410, "unitid": 11430, "qty": 20, "alterqty": 20, "taxprice": 5.00, "actualtaxprice": 4.50,
                 "pricediscount": 0.50, "taxamount": 90.00, "tax": 10.35, "amount": 79.65},
                {"id": 11511, "itemid": 11401, "materialid": 11411, "unitid": 11430, "qty": 2, "alterqty": 2, "ispresent": true, "taxprice": 0.00}]},
              {"id": 11501, "number": "DK-11501", "billstatus": "C", "signstatus": "B", "billtypeid": 100004, "supplierid": 11300, "supplyrelation": "B",
               "orderchannelid": 11101, "saleorgid": 11010, "salechannelid": 11100, "orderdate": "TODAY", "goodslist": [
                {"id": 11512, "itemid": 11400, "unitid": 11430, "qty": 10, "alterqty": 10}, {"id": 11513, "itemid": 11401, "unitid": 11430, "qty": 3, "alterqty": 3}]},
              {"id": 11502, "number": "DK-11502", "billstatus": "C", "signstatus": "A", "billtypeid": 11050, "supplierid": 11300, "supplyrelation": "B",
               "orderchannelid": 11101, "saleorgid": 11010, "salechannelid": 11100, "settlecurrency": 11040, "orderdate": "TODAY", "goodslist": [
                {"id": 11514, "itemid": 11401, "unitid": 11430, "qty": 6, "alterqty": 6, "baseqty": 6, "joinorderbaseqty": 0}]},
              {"id": 11503, "number": "DK-11503", "billstatus": "B", "signstatus": "A", "billtypeid": 100004, "supplierid": 11300, "supplyrelation": "B",
               "orderchannelid": 11101, "saleorgid": 11010, "salechannelid": 11100, "basecurrency": 11040, "exchangerate": 1, "hastax": true,
               "sumrecamount": 0, "orderdate": "2020-01-01", "goodslist": [{"id": 11515, "itemid": 11400, "unitid": 11430, "qty": 1, "alterqty": 1,
                 "taxprice": 5.00, "taxamount": 5.00, "tax": 0.58, "amount": 4.42}]},
              {"id": 11504, "billstatus": "A", "isvaletorder": "1", "billtypeid": 100004, "supplierid": 11300, "supplyrelation": "B", "orderchannelid": 11101,
               "saleorgid": 11010, "salechannelid": 11100, "settlecurrency": 11040, "hastax": true, "goodslist": [
                {"id": 11516, "itemid": 11400, "materialid": 11410, "unitid": 11430, "qty": 12, "alterqty": 12, "taxprice": 5.00, "taxamount": 60.00},
                {"id": 11517, "itemid": 11401, "materialid": 11411, "unitid": 11430, "qty": 3, "alterqty": 3, "taxprice": 10.00, "taxamount": 30.00}]}],
            "ococic_channeloutbill": [{"billstatus": "C", "billentry": [{"srcbillentryid": 11512, "quantity": 4}, {"srcbillentryid": 11513, "quantity": 3}]}]}
            """.replace("TODAY", LocalDate.now().toString());

    /**
     * A new Runner is built on each call, so no test sees changes made by another.
     */
    static String run(String... lines) {
        List<String> all = new ArrayList<>(List.of(DATA, "login 11001 11100", "open ocepfp_valetorderlist"));
        all.addAll(List.of(lines));
        return new Runner().run(all.toArray(new String[0]));
    }

    @Test
    void listsTheGoodsLinesOfTheRecentSubmittedOrders() {
        // By default only submitted recent orders show, so 11500 gives 2 rows of 1 order. Its
        // unshipped quantity equals the approved 20. Widening the time filter adds the older
        // 11503, giving 3 rows of 2 orders.
        String out = run("show", "filter querytime all");
        assertTrue(out.matches("(?s).*page 1: 2 rows of 1.*alterqty = 20.*entryid = 11510.*itemname = water.*number = DK-11500.*unshippedqty = 20"
                + ".*entryid = 11511.*ispresent = true.*page 1: 3 rows of 2.*"), out);
    }

    @Test
    void statusTabsShowTheirButtonsAndFilterTheOrders() {
        // The audited tab shows 11501. Its unshipped quantities come from the stock-out lines: 10
        // - 4 = 6 and 3 - 3 = 0. The drop-ship tab shows 11502 and its convert button. The
        // submitted tab finds nothing for DK-11501, whose status is C. Clearing the number brings
        // back 2 rows. Filtering by customer 11103 matches no order.
        String out = run("filter querystatus C", "show", "filter querystatus Z", "show", "filter querystatus B", "filter numberFilter DK-11501",
                "filter numberFilter", "filter itemFilter 11401", "filter ordercustomerfilter 11103");
        assertTrue(out.matches("(?s).*page 1: 2 rows of 1.*number = DK-11501.*unshippedqty = 6.*number = DK-11501.*unshippedqty = 0"
                + ".*control confirm \\{hidden=false\\}.*control unaudit \\{hidden=false\\}.*page 1: 1 rows of 1.*number = DK-11502"
                + ".*control changetoorgorder \\{hidden=false\\}.*control confirm \\{hidden=true\\}.*page 1: 0 rows of 0.*page 1: 2 rows of 1"
                + ".*page 1: 2 rows of 1.*page 1: 0 rows of 0.*"), out);
    }

    @Test
    void customerAndItemLookups() {
        // The customer lookup is limited to enabled channels bound to the login user.
        String out = run("f7 ordercustomerfilter", "f7 itemfilter");
        assertTrue(out.matches("(?s).*ocdbd_channel \\[id in \\[11101\\], enable = 1\\]\\s+#11101 shop\\s+> f7 itemfilter.*#11400.*#11403.*"), out);
    }

    @Test
    void approvedQuantityStaysWithinTheOrderedOneAndReprices() {
        // A value below 0 and a value above the ordered 20 are both refused. For 16 units, the tax
        // amount is 16 × 4.50 = 72 and the discount is 16 × 0.50 = 8. With a 13% rate the amount
        // is 72 / 1.13 = 63.72, leaving 8.28 in tax.
        String out = run("row goodslist 0", "set alterqty -1 0", "set alterqty 25 0", "set alterqty 16 0", "show");
        assertTrue(out.matches("(?s).*批准数量不能小于0。.*批准数量不能大于订单数量。.*alterqty = 16\\s+amount = 63.72.*discountamount = 8\\s.*"
                + "tax = 8.28\\s+taxamount = 72\\s.*unitdiscount = 0.5.*"), out);
    }

    @Test
    void anOrderWithoutTaxTakesItsDiscountOnceAndTotalsOfItsOwn() {
        // Order 11506 has no tax and no bill type, and its line is row 3 once the time filter is
        // widened. At 16 × 4.5 its amount is 72, and the order total stays 72. After the audit,
        // the local tax amount is 72 × 1.13 = 81.36.
        String out = run("data {\"ocepfp_demandorder\": [{\"id\": 11506, \"billstatus\": \"B\", \"supplierid\": 11300, \"supplyrelation\": \"B\", \"basecurrency\": 11040,"
                + " \"exchangerate\": 1, \"hastax\": false, \"sumrecamount\": 0, \"orderdate\": \"" + LocalDate.now() + "\", \"goodslist\": [{\"id\": 11518, \"itemid\": 11400,"
                + " \"materialid\": 11410, \"qty\": 20, \"alterqty\": 20, \"taxprice\": 5, \"actualtaxprice\": 4.5}]}]}",
                "filter querytime all", "row goodslist 3", "set alterqty 16 3", "select goodslist 0 3", "item audit", "show");
        assertTrue(out.matches("(?s).*entryid = 11518.*amount = 72\\s.*localtaxamount = 81.36\\s.*totaltaxamount = 72\\s.*"), out);
    }

    @Test
    void actualPriceNotAboveThePriceNorOnAGift() {
        // A price of 6 is above the list price of 5, so it is refused. A price of 4 on 20 units
        // gives a tax amount of 80 and a discount of 20 at 1 each. The amount is 80 / 1.13 = 70.8,
        // leaving 9.2 in tax. Row 1 is a gift, so its price cannot be changed.
        String out = run("row goodslist 0", "set actualtaxprice 6 0", "set actualtaxprice 4 0", "show", "row goodslist 1", "set actualtaxprice 3 1");
        assertTrue(out.matches("(?s).*实际含税单价不能大于含税单价5元.*actualtaxprice = 4.*amount = 70.8.*discountamount = 20.*pricediscount = 1\\s"
                + ".*tax = 9.2\\s+taxamount = 80.*商品为赠品，单价不能修改。.*"), out);
    }

    @Test
    void aGiftLosesItsPricesAndARegainedLineIsRepriced() {
        // Making row 0 a gift zeroes its prices and tax rate. Row 1 stops being a gift and is
        // repriced from the price list: 10 × 2 = 20. It takes rate 11420 (13%) from its material,
        // which gives 17.7 plus 2.3 in tax.
        String out = run("row goodslist 0", "set ispresent true 0", "row goodslist 1", "set ispresent false 1", "show");
        assertTrue(out.matches("(?s).*\\[0\\].*amount = 0.*ispresent = true.*taxamount = 0\\s+taxprice = 0\\s+taxrate = 0.*"
                + "\\[1\\].*actualtaxprice = 10.*amount = 17.7.*ispresent = false.*tax = 2.3\\s+taxamount = 20\\s+taxprice = 10\\s+taxrate = 13\\s+taxrateid = 11420.*"), out);
    }

    @Test
    void theOrderNumberAndADoubleClickOpenTheOrderView() {
        // The click and the double click must each open the view of order 11500, so the regex
        // needs two matches.
        String out = run("select goodslist 1", "click number", "use ocepfp_valetorderlist", "dblclick goodslist 0");
        assertTrue(out.matches("(?s)(.*opened ocepfp_valetorderview \\(MainTab\\) pk 11500 \\{\\}){2}.*"), out);
    }

    @Test
    void shipmentOfOneAuditedOrderOpensTheStockOutWithItsUnshippedLines() {
        String out = run("item confirm", "filter querytime all", "select goodslist 0 2", "item confirm", "select goodslist 0 1", "item confirm",
                "filter querystatus C", "select goodslist 0 1", "item confirm");
        assertTrue(out.matches("(?s).*请先选择行再进行操作。.*请选择一条下游订单进行确认发货。.*只有审核或者部分发货的订单才能确认发货。"
                + ".*opened ocepfp_stockout \\(MainTab\\) \\{saleOrderId=11501, entryIds=11512\\}.*"), out);
    }

    @Test
    void newValetOrderOpensTheValetOrderForm() {
        String out = run("item add", "show");
        assertTrue(out.matches("(?s).*opened ocepfp_valetOrder \\(MainTab\\) \\{\\}.*form ocepfp_valetOrder.*isvaletorder = 1.*"), out);
    }

    @Test
    void auditWithoutRowsDoesNothingElseGivesTheChosenRowsLocalAmountsAndAuditsTheirOrders() {
        String out = run("item audit", "filter querytime all", "select goodslist 1 2", "item audit", "show", "show entity ocepfp_demandorder");
        assertTrue(out.matches("(?s).*item audit\\s+\\[ocepfp_valetorderlist\\] message: 请先选择行再进行操作。\\s+> filter.*"
                + "operation audit \\[11500, 11503\\].*entryid = 11511[^\\[]*localamount = 0.*entryid = 11515.*"
                + "localamount = 4.42\\s+localtax = 0.58\\s+localtaxamount = 5\\s.*11500\\s+basecurrency = #11040\\s+billstatus = C.*11503\\s+basecurrency = #11040\\s+billstatus = C.*"), out);
        assertFalse(out.matches("(?s).*entryid = 11510[^\\[]*localamount.*"), out);
    }

    @Test
    void unauditOnlyForAnOrderNotShipped() {
        // 11501 has shipped in part, so it cannot be sent back. Drop-ship 11502 has shipped
        // nothing, so it returns to submitted.
        String out = run("filter querystatus C", "select goodslist 0", "item unaudit", "filter querystatus Z", "select goodslist 0", "item unaudit",
                "show entity ocepfp_demandorder");
        assertTrue(out.matches("(?s).*单据已发货或部分发货，不能打回。\\s+> filter querystatus Z.*operation unaudit \\[11502\\].*11502\\s+billstatus = B.*"), out);
        assertFalse(out.contains("operation unaudit [11501]"), out);
    }

    @Test
    void refreshesAndCloses() {
        String out = run("item refresh", "item close");
        assertTrue(out.matches("(?s).*refreshed\\s+.*page 1: 2 rows of 1.*\\[ocepfp_valetorderlist\\] closed.*"), out);
    }

    @Test
    void dropShipOrderTurnsIntoAnOrderOfTheAgentToItsOrgOnce() {
        String out = run("filter querystatus Z", "select goodslist 0", "item changetoorgorder", "show entity ocepfp_demandorder",
                "data {\"ocdbd_channel_authorize\": [{\"id\": 11302, \"enable\": \"0\"}], \"ocepfp_demandorder\": [{\"id\": 11505, \"number\": \"DK-11505\","
                        + " \"billstatus\": \"C\", \"billtypeid\": 11050, \"supplierid\": 11300, \"supplyrelation\": \"B\", \"saleorgid\": 11010,"
                        + " \"salechannelid\": 11100, \"goodslist\": [{\"itemid\": 11401, \"qty\": 1, \"joinorderbaseqty\": 0}]}]}",
                "filter querytime all", "select goodslist 0", "item changetoorgorder");
        assertTrue(out.matches("(?s).*转要货订单成功\\s+.*refreshed\\s+.*page 1: 0 rows of 0.*11502.*joinorderbaseqty = 6.*"
                + "\\s1000\\d+\\s+billstatus = A\\s+billtypeid = #100000.*itemid = #11401.*qty = 6\\s+srcbillentryid = 11514.*orderchannelid = #11100"
                + ".*srcbillid = 11502\\s+supplierid = #11302\\s+supplyrelation = A.*message: 订单DK-11505的销售渠道没有销售组织的供货关系，不能转要货订单。.*"), out);
    }
}
