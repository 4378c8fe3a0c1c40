/*
 * Drives the stock-in form through Runner scripts and checks its text output. The checks cover
 * head defaults from the login channel, filtered lookups, the confirms and clearing that follow
 * head changes, row defaults from item, warehouse and lot, quantity conversion, and locking by
 * bill status. Setup and steps run on one Runner, so the data and login 9000 loaded first stay in
 * effect for every later step.
 */
package kd.occ.ocbmall.formplugin.b2b.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class StockAddEditPluginTest {
    /**
     * The newlines are removed so the whole data set is one script line. Login 9000 resolves to
     * channel 9010, whose authorizations, warehouses and units feed the defaults checked below.
     */
    private static final String DATA = "data " + """
            {"ocdbd_channel": [{"id": 9010, "name": "gz", "saleorg": 9001, "currency": 9002, "invcontrolmode": "A", "channelfunctions": [3]},
             {"id": 9011, "name": "sz", "saleorg": 9001, "channelfunctions": [3]}, {"id": 9012, "name": "org"}, {"id": 9013, "name": "shop"}],
             "ocdbd_channel_authorize": [{"id": 9020, "orderchannel": 9010, "saleorg": 9001, "salechannel": 9012, "supplyrelation": "A", "enable": "1"},
             {"id": 9021, "orderchannel": 9010, "saleorg": 9001, "salechannel": 9011, "supplyrelation": "B", "enable": "1", "isdefault": true}],
             "bos_billtype": [{"id": 9030, "billformid": "ococic_channelinbill", "isdefault": true, "enable": "1", "inway": "2"},
             {"id": 9031, "billformid": "ococic_channelinbill", "enable": "1", "inway": "1"}, {"id": 9032, "billformid": "x", "enable": "1"}],
             "bd_measureunits": [{"id": 9040, "group": 9049, "precision": 0}, {"id": 9041, "group": 9049, "precision": 0},
             {"id": 9043, "group": 9049, "precision": 2}, {"id": 9044, "group": 9048}],
             "bd_material": [{"id": 9050, "baseunit": 9040}], "bos_org": [{"id": 9001}, {"id": 9003}], "bd_currency": [{"id": 9002}],
             "bd_multimeasureunit": [{"material": 9050, "unit": 9041, "numerator": 12, "denominator": 1},
             {"material": 9050, "unit": 9043, "numerator": 48, "denominator": 1}],
             "ocdbd_iteminfo": [{"id": 9060, "material": 9050, "stockunit": 9041, "baseunit": 9040, "assistunit": 9043, "serialunit": 9040,
             "enablelot": true, "enableserial": true, "status": "C", "enable": "1"},
             {"id": 9061, "material": 9050, "stockunit": 9040, "baseunit": 9040, "status": "C", "enable": "1"}],
             "ocdbd_itemnsalecontrol": [{"saleorg": 9001, "salechannel": 9011, "orderchannel": 9010, "item": 9061}],
             "ococic_warehouse": [{"id": 9070, "ownerchannelid": 9010, "enable": "1", "isdefault": true, "enablelocation": true},
             {"id": 9071, "ownerchannelid": 9010, "enable": "1"}, {"id": 9072, "ownerchannelid": 9011, "enable": "1", "isdefault": true}],
             "ococic_location": [{"id": 9075, "warehouseid": 9070, "enable": "1", "isdefault": true}, {"id": 9076, "warehouseid": 9070, "enable": "1"}],
             "bd_invstatus": [{"id": 9080, "enable": "1", "isdefault": true}], "bd_invtype": [{"id": 9082, "enable": "1", "isdefault": true}],
             "ococic_lot": [{"id": 9090, "number": " L1\u3000", "itemid": 9060, "auxptyid": 0, "enable": "1",
             "ococic_lotdate": [{"productdate": "2026-01-01", "expiredate": "2027-01-01"}]}, {"id": 9091, "itemid": 9060, "enable": "0"}],
             "ococic_snmainfile": [{"id": 9095, "number": "SN1", "itemid": 9060, "auxptyid": 0, "snstatus": "A", "lotnum": "L1",
             "channelstockid": 9070, "channellocationid": 9075, "channelstockstatusid": 9080, "channelstocktypeid": 9082, "ownerid": 9010,
             "ownertype": "ocdbd_channel", "keeperid": 9010, "keepertype": "ocdbd_channel", "lockstatus": "0"}],
             "ocepfp_stockin": [{"id": 9100, "billstatus": "A", "billtypeid": 9030, "inway": "2", "inchannelid": 9010, "saleorgid": 9001,
             "supplierid": 9021, "supplychannelid": 9011, "goodslist": [{"itemid": 9060, "unitid": 9041, "lotnumberid": 9090, "lotnumber": "L1",
             "warehouseid": 9070, "locationid": 9075, "stockstatusid": 9080, "stocktypeid": 9082, "ownerid": 9010, "keeperid": 9010},
             {"itemid": 9061, "unitid": 9040, "warehouseid": 9071}]}],
             "login": {"9000": [9010, 0]}}""".replace("\n", "");

    private static String run(String... lines) {
        Runner runner = new Runner();
        runner.run(DATA, "login 9000");
        return runner.run(lines);
    }

    /** a new bill with one row of item 9060 */
    private static String row(String... lines) {
        String[] all = new String[lines.length + 3];
        all[0] = "open ocepfp_stockin";
        all[1] = "item addentry";
        all[2] = "set itemid 9060 0";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    private static boolean has(String out, String... parts) {
        // Returns false at the first missing part, so the caller's assert can print the whole
        // output.
        for (String p : parts) if (!out.contains(p)) return false;
        return true;
    }

    @Test
    void newBillTakesTheLoginChannelsDefaults() {
        String out = run("open ocepfp_stockin", "show");
        // Bill type 9030 is the default, and org 9001 and currency 9002 come from channel 9010.
        // The sale-org channel 9012 matches authorization 9020, the one with supply relation A.
        // Only the leading 20 of the in-stock time is checked.
        assertTrue(has(out, "billstatus = A", "billtypeid = #9030", "inchannelid = #9010", "intype = 1", "inway = 2", "orgid = #9001",
                "sellorgchannel = #9012", "settlecurrencyid = #9002", "instocktime = 20"), out);
    }

    @Test
    void newBillWithoutAStockKeepingLoginChannel() {
        String out = run("login 9000 0", "open ocepfp_stockin", "show");
        // With no login channel the form warns and sets no bill type. With shop 9013, which has no
        // channel function 3, the bill type is set but no in-channel or currency is.
        assertTrue(has(out, "message: 未设置用户渠道，请先设置用户渠道", "instocktime = 20") && !out.contains("billtypeid"), out);
        out = run("login 9000 9013", "open ocepfp_stockin", "show");
        assertTrue(has(out, "billtypeid = #9030") && !out.contains("inchannelid") && !out.contains("settlecurrencyid"), out);
    }

    @Test
    void savedBillIsLockedOnLoad() {
        String out = run("open ocepfp_stockin pkId=9100", "show");
        // Bill 9100 in status A locks its type. Row 1's warehouse 9071 has no locations, so its
        // location is locked. Only item 9060 allows lots, and production dates stay locked on both
        // rows.
        assertTrue(has(out, "control billtypeid {disabled=true}", "control locationid {row1.disabled=true}",
                "control lotnumberid {row0.disabled=false, row1.disabled=true}", "control producedate {row0.disabled=true, row1.disabled=true}",
                "ownertype = ocdbd_channel", "keeperid = #9010 gz"), out);
    }

    @Test
    void lookupsAreFiltered() {
        String out = run("open ocepfp_stockin", "f7 inchannelid", "f7 billtypeid", "f7 supplierid", "f7 supplychannelid", "f7 itemid",
                "set supplierid 9021", "f7 itemid", "f7 serialid");
        // The in-channel lookup holds 9010 with mode A, and bill type 9032 is left out because it
        // belongs to another form. Only authorization 9021 has supply relation B. After supplier
        // 9021, item 9061 is left out by its sale-control row.
        assertTrue(has(out, "f7 ocdbd_channel [id in [9010], invcontrolmode = A]\n    #9010 gz\n", "message: 请先选择分录行数据",
                "[id in [9030, 9031], id not in", "supplyrelation = B]\n    #9021\n", "f7 ocdbd_channel [id in [9012, 9011], enable = 1]",
                "f7 ocdbd_iteminfo [id = 0]\n>", "id not in [9061]]\n    #9060\n"), out);
        out = run("open ocepfp_stockin pkId=9100", "f7 locationid 1", "f7 unitid 1", "f7 lotnumberid 0", "f7 serialid 0", "f7 warehouseid 0");
        // Row 1's location lookup is cancelled because warehouse 9071 has no locations. The unit
        // lookup holds group 9049 without 9044. Lot 9091 is missing because it is disabled, and
        // warehouse 9072 is missing because it belongs to channel 9011.
        assertTrue(has(out, "f7 locationid 1\n  f7 cancelled", "[id in [9040, 9041, 9043]]", "[id in [9090]]\n    #9090\n",
                "[id in [9095]]\n    #9095\n", "[id in [9070, 9071]]"), out);
    }

    @Test
    void billTypeChangeAsksThenClearsOrReverts() {
        // Declining keeps type 9030 and row [1]. Accepting takes inway 1 from type 9031, clears
        // supplier and sale org, and empties goodslist.
        String out = run("open ocepfp_stockin pkId=9100", "set billtypeid 9031", "confirm no", "show");
        assertTrue(has(out, "confirm: 单据类型切换，将清除单据信息，是否确认切换？", "billtypeid = #9030", "[1]"), out);
        out = run("open ocepfp_stockin pkId=9100", "set billtypeid 9031", "confirm yes", "show");
        assertTrue(has(out, "billtypeid = #9031", "inway = 1", "supplierid = null", "saleorgid = null", "goodslist:\n  inchannelid"), out);
    }

    @Test
    void inChannelChangeRedefaultsHeadAndRows() {
        String out = run("open ocepfp_stockin pkId=9100", "set inchannelid 9011", "show");
        // Channel 9011 brings sale org 9001 and default warehouse 9072. That warehouse has no
        // locations, so both rows lose their location and warehouse 9070 disappears.
        assertTrue(has(out, "supplychannelid = null", "orgid = #9001", "warehouseid = #9072", "ownerid = #9011 sz",
                "control locationid {row0.disabled=true, row1.disabled=true}") && !out.contains("#9070"), out);
    }

    @Test
    void supplierChangeSetsSaleOrgAndAsksToDropRows() {
        String out = run("open ocepfp_stockin pkId=9100", "set supplierid 9020", "show", "confirm yes", "show");
        // Supplier 9020 sets sale org 9001 and channel 9012; the rows stay ([1]) until the confirm
        // is accepted.
        assertTrue(has(out, "confirm: 供货方发生变更，是否删除分录？", "saleorgid = #9001", "supplychannelid = #9012", "sellorgchannel = #9012",
                "[1]", "goodslist:\n  inchannelid"), out);
    }

    @Test
    void supplyChannelOrSaleOrgChangeDropsRows() {
        String out = run("open ocepfp_stockin pkId=9100", "set supplychannelid 9012", "show", "open ocepfp_stockin pkId=9100", "set saleorgid 9003", "show");
        // Changing the supply channel or the sale org empties goodslist without a confirm, so the
        // empty list appears once per case.
        assertEquals(2, out.split("goodslist:\n  inchannelid").length - 1, out);
        assertTrue(has(out, "supplychannelid = #9012 org", "saleorgid = #9003"), out);
    }

    @Test
    void itemGivesTheRowDefaults() {
        String out = row("show");
        // Item 9060 takes stock unit 9041 as the row unit, plus default warehouse 9070, location
        // 9075, status 9080 and type 9082. Item 9061 has no lot, no serial quantity and no serial
        // unit.
        assertTrue(has(out, "unitid = #9041", "baseunitid = #9040", "assistunitid = #9043", "serialunit = #9040", "materialid = #9050",
                "warehouseid = #9070", "locationid = #9075", "stockstatusid = #9080", "stocktypeid = #9082", "ownerid = #9010",
                "control lotnumberid {row0.disabled=false}", "control serialqty {row0.disabled=true}"), out);
        out = run("open ocepfp_stockin", "item addentry", "set itemid 9061 0", "show");
        assertTrue(has(out, "control lotnumberid {row0.disabled=true}", "serialqty = 0") && !out.contains("serialunit = #"), out);
    }

    @Test
    void quantityGivesBaseAssistAndSerialQuantities() {
        String out = row("set qty 8.7 0", "show", "set unitid 9040 0", "show", "set qty -1 0", "show");
        // Unit 9041 has precision 0, so 8.7 becomes 8, base 8 × 12 = 96, assist 96 / 48 = 2 and
        // serial 96. In base unit 9040, base is 8 and assist 8 / 48 rounds to 0.17 at precision 2.
        // -1 is refused.
        assertTrue(has(out, "baseqty = 96", "assistqty = 2\n", "serialqty = 96", "baseqty = 8", "assistqty = 0.17", "qty = 8\n      serialqty = 8")
                && !out.contains("qty = -1"), out);
        out = run("open ocepfp_stockin", "item addentry", "set qty 3 0", "show");
        // Without an item, the quantity is refused with a message.
        assertTrue(has(out, "message: 请先选择商品") && !out.contains("qty = 3"), out);
    }

    @Test
    void warehouseGivesItsDefaultLocation() {
        String out = row("set warehouseid 9071 0", "show", "set warehouseid 9070 0", "show");
        // Warehouse 9071 has no locations, so the location is cleared and locked; 9070 sets its
        // default 9075 and unlocks the field.
        assertTrue(has(out, "locationid = null", "control locationid {row0.disabled=true}", "locationid = #9075", "control locationid {row0.disabled=false}"), out);
    }

    @Test
    void clearedChannelWarehouseOrPriceResetsTheirFields() {
        String out = row("set price 2.5 0", "set price null 0", "set warehouseid null 0", "set inchannelid null", "show");
        // Clearing the channel, warehouse or price must not throw, and clearing the channel also
        // clears its org and currency.
        assertTrue(has(out, "control locationid {row0.disabled=true}", "orgid = null", "settlecurrencyid = null") && !out.contains("Exception"), out);
    }

    @Test
    void lotGivesNumberAndDates() {
        String out = row("set lotnumberid 9090 0", "show", "set lotnumberid null 0", "show");
        // Lot 9090's number is stored with a leading space and a trailing full-width space but
        // shows as L1. The lot's dates lock the production date, and clearing the lot unlocks it.
        assertTrue(has(out, "lotnumber = L1\n", "producedate = 2026-01-01", "expirydate = 2027-01-01", "control producedate {row0.disabled=true}",
                "lotnumber = null", "producedate = null", "control producedate {row0.disabled=false}"), out);
    }

    @Test
    void productionDateAfterExpiryIsRefused() {
        String out = row("set expirydate 2026-06-01 0", "set producedate 2026-07-01 0", "show", "set expirydate 2026-05-01 0", "set producedate 2026-04-01 0",
                "set expirydate 2026-03-01 0", "show");
        // A production date after the expiry is refused once from each side. 2026-07-01 after
        // 2026-06-01 clears the production date; expiry 2026-03-01 before production 2026-04-01
        // clears the expiry.
        assertEquals(2, out.split("message: 批号生产日期不能大于有效期至").length - 1, out);
        assertTrue(has(out, "expirydate = 2026-06-01 00:00:00\n", "producedate = null", "expirydate = null", "producedate = 2026-04-01"), out);
    }

    @Test
    void serialPickedShowsItsNumber() {
        String out = run("open ocepfp_stockin pkId=9100", "row goodslist 0", "item addserialentry", "set serialid 9095 0", "show");
        assertTrue(has(out, "serialid = #9095\n          serialnumber = SN1"), out);
    }

    @Test
    void negativePriceIsRefused() {
        String out = row("set price -5 0", "show", "set price 2.5 0", "show");
        assertTrue(has(out, "message: 价格不允许录入负数", "price = 2.5") && !out.contains("price = -5"), out);
    }

    @Test
    void serialRowsOnlyForSerialItems() {
        String out = run("open ocepfp_stockin", "item addserialentry", "item addentry", "item addserialentry", "set itemid 9061 0",
                "item addserialentry", "set itemid 9060 0", "item addserialentry", "show");
        // A serial row needs a selected row, an item on that row and serials enabled on the item,
        // so only item 9060 gets serial row [0].
        assertTrue(has(out, "message: 请先选定一行分录", "message: 请先选定分录行中的商品", "message: 商品未启用序列号，不允许添加",
                "subentryentity:\n        [0]"), out);
    }

    @Test
    void operationsLockTheBillByStatus() {
        String out = run("open ocepfp_stockin pkId=9100", "op submit", "show", "op unsubmit", "show", "op audit", "show");
        // Splitting on the echoed show commands puts the submit, unsubmit and audit states in
        // parts 1, 2 and 3.
        String[] shows = out.split("> show");
        // Status B locks the head and the lots; back in status A, only row 0's lot opens again;
        // status C keeps the supply channel locked.
        assertTrue(has(shows[1], "billstatus = B", "control saleorgid {disabled=true}", "control lotnumberid {row0.disabled=true, row1.disabled=true}"), out);
        assertTrue(has(shows[2], "billstatus = A", "control locationid {row1.disabled=true}", "control lotnumberid {row0.disabled=false, row1.disabled=true}"), out);
        assertTrue(has(shows[3], "billstatus = C", "control supplychannelid {disabled=true}"), out);
        out = run("open ocepfp_stockin", "op save", "show");
        // Saving a new bill locks its bill type.
        assertTrue(has(out, "operation save done", "control billtypeid {disabled=true}"), out);
    }
}
