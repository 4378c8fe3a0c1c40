/*
 * Drives the stock-out form through Runner scripts and checks its text output. The checks cover
 * head defaults from the login channel, a bill filled from sale order lines and shipped with the
 * confirm button, and filtered lookups. They also cover confirms on head changes, row defaults,
 * quantity conversion, serial checks and locking by status. Its data also serves the inventory
 * report tests, and both helpers log in user 1 to channel 10001.
 */
package kd.occ.ocbmall.formplugin.b2b.stock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class StockOutEditPluginTest {
    /** out channel 10001 (orders from org 10009, channel 10003 for it; shop 10002 orders from it), report channel 10004 */
    static final String DATA = """
            data {"bos_org": [{"id": 10009, "name": "org"}, {"id": 10008, "name": "org2"}],
             "ocdbd_channel": [{"id": 10001, "name": "out", "enable": "1", "invcontrolmode": "A", "saleorg": 10009, "currency": 10010},
              {"id": 10002, "name": "shop", "enable": "1", "invcontrolmode": "A"}, {"id": 10003, "name": "orgch"},
              {"id": 10004, "name": "rep", "enable": "1", "invcontrolmode": "B", "saleorg": 10009, "channelfunctions": [3]},
              {"id": 10007, "name": "out2", "enable": "1", "invcontrolmode": "A", "saleorg": 10008}],
             "bd_currency": [{"id": 10010, "name": "rmb"}],
             "ocdbd_channeluser": [{"user": 1, "channel": 10001}, {"user": 1, "channel": 10004}, {"user": 1, "channel": 10007}],
             "ocdbd_channel_authorize": [{"orderchannel": 10002, "salechannel": 10001, "enable": "1"},
              {"orderchannel": 10001, "salechannel": 10003, "saleorg": 10009, "supplyrelation": "A", "enable": "1"}],
             "bos_billtype": [{"id": 10030, "name": "out", "billformid": "ococic_channeloutbill", "enable": "1", "isdefault": "1", "inway": "1"},
              {"id": 10031, "name": "back", "billformid": "ococic_channeloutbill", "enable": "1", "inway": "2"},
              {"id": 1178801925249085440, "name": "report"}],
             "bd_measureunitgroup": [{"id": 10045}], "bd_measureunits": [{"id": 10040, "name": "bottle", "precision": 0, "group": 10045}, {"id": 10041, "name": "box", "precision": 0, "group": 10045},
              {"id": 10042, "name": "set", "precision": 0, "group": 10045}],
             "bd_material": [{"id": 10050, "baseunit": 10040}, {"id": 10051, "baseunit": 10042}],
             "bd_multimeasureunit": [{"material": 10050, "unit": 10041, "numerator": 12, "denominator": 1}],
             "ocdbd_iteminfo": [{"id": 10060, "name": "juice", "material": 10050, "saleunit": 10041, "stockunit": 10040, "baseunit": 10040,
               "assistunit": 10041, "enablelot": true, "enable": "1", "status": "C"},
              {"id": 10061, "name": "juicer", "material": 10051, "saleunit": 10042, "stockunit": 10042, "baseunit": 10042, "serialunit": 10042,
               "enableserial": true, "enable": "1", "status": "C"}],
             "ococic_warehouse": [{"id": 10070, "name": "wh", "ownerchannelid": 10001, "enablelocation": true, "isdefault": "1", "enable": "1", "status": "C"},
              {"id": 10071, "name": "wh2", "ownerchannelid": 10001, "enable": "1", "status": "C"}, {"id": 10072, "name": "repwh", "ownerchannelid": 10004, "isdefault": "1", "enable": "1", "status": "C"},
              {"id": 10073, "name": "wh3", "ownerchannelid": 10007, "isdefault": "1", "enable": "1", "status": "C"}],
             "ococic_location": [{"id": 10075, "name": "A", "warehouseid": 10070, "isdefault": "1", "enable": "1"}, {"id": 10076, "name": "B", "warehouseid": 10070, "enable": "1"}],
             "bd_invstatus": [{"id": 10080, "name": "ok", "isdefault": "1", "enable": "1"}],
             "bd_invtype": [{"id": 10081, "name": "normal", "isdefault": "1", "enable": "1"}],
             "ococic_lot": [{"id": 10085, "name": "L1", "number": "L1", "itemid": 10060, "enable": "1",
               "ococic_lotdate": [{"productdate": "2026-01-01", "expiredate": "2027-01-01"}]}],
             "ococic_snmainfile": [{"id": 10090, "number": "SN1", "itemid": 10061, "snstatus": "A"}],
             "ococic_channelinvacc": [{"saleorgid": 10009, "channelid": 10001, "itemid": 10060}],
             "ocbsoc_saleorder": [{"id": 10100, "billno": "SO1", "orderchannelid": 10002, "saleorgid": 10009, "salechannelid": 10001, "itementry": [
              {"id": 10101, "seq": 1, "itemid": 10060, "materialid": 10050, "unitid": 10041, "qty": 10, "subentryentity": [{"sub_qty": 10}]},
              {"id": 10103, "seq": 2, "itemid": 10061, "materialid": 10051, "unitid": 10042, "qty": 2, "subentryentity": [{"sub_qty": 2}]}]}]}""";

    private static String run(String... lines) {
        String[] all = new String[lines.length + 2];
        all[0] = DATA;
        all[1] = "login 1 10001";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return new Runner().run(all);
    }

    /** a new bill with rows of juice (row 0) and juicer (row 1) */
    private static String rows(String... lines) {
        String[] all = new String[lines.length + 5];
        System.arraycopy(new String[] { "open ocepfp_stockout", "item addentry", "set itemid 10060 0", "item addentry", "set itemid 10061 1" }, 0, all, 0, 5);
        System.arraycopy(lines, 0, all, 5, lines.length);
        return run(all);
    }

    private static void has(String out, String... parts) {
        // The failure message names the missing part before the full output.
        for (String p : parts) assertTrue(out.contains(p), p + "\n" + out);
    }

    @Test
    void newBillTakesTheLoginChannelAndItsDefaults() {
        // Order channel 10002 is authorized to order from 10001, and sale-org channel 10003 comes
        // from 10001's authorization with supply relation A. Bill type 10030 is the default.
        has(run("open ocepfp_stockout", "show"), "outchannelid = #10001 out", "orderchannelid = #10002 shop", "org = #10009 org",
                "saleorgchannelid = #10003 orgch", "billtypeid = #10030 out", "outdirection = 1", "currencyid = #10010 rmb", "billstatus = A");
    }

    @Test
    void confirmButtonOnlyForABillFromASaleOrder() {
        has(run("open ocepfp_stockout", "show"), "control confirmout {hidden=true}");
        // Opened for sale order 10100, the bill shows the confirm button, hides save, locks the
        // item and disables adding rows.
        has(run("open ocepfp_stockout saleOrderId=10100 entryIds=10101", "show"), "control confirmout {hidden=false}",
                "control itemid {row0.disabled=true}", "control save {hidden=true}", "control addentry {disabled=true}");
    }

    @Test
    void saleOrderLinesFillTheBill() {
        String out = run("open ocepfp_stockout saleOrderId=10100 entryIds=10101,10103", "show");
        has(out, "orderchannelid = #10002 shop", "itemname = juice", "sendqty = 10", "basequantity = 120", "srcbillentryid = 10101",
                "itemname = juicer", "snquantity = 2", "stockid = #10070 wh", "stockaddrid = #10075 A", "control outdate {disabled=true}");
    }

    @Test
    void lookupsAreFilteredByChannelItemAndWarehouse() {
        String out = rows("f7 billtypeid", "f7 outchannelid", "f7 orderchannelid", "set orderchannelid null", "confirm no", "f7 itemid 0",
                "f7 stockid 0", "f7 stockaddrid 0", "f7 lotid 0", "row goodslist 1", "f7 serialid 0");
        // The out-channel lookup keeps 10001 and 10007 of the user's channels because 10004 uses
        // mode B. Items are limited to 10060, the only item with an inventory account for org
        // 10009 and channel 10001. Serials are filtered on the row's item, an empty lot and status
        // A.
        has(out, "f7 bos_billtype [id in [10030, 10031]]", "f7 ocdbd_channel [id in [10001, 10004, 10007], invcontrolmode = A]\n    #10001 out\n    #10007 out2\n",
                "f7 ocdbd_channel [id in [10002], invcontrolmode = A]", "f7 ocdbd_iteminfo [id in [10060], enable = 1, status = C]\n    #10060 juice\n>",
                "f7 ococic_warehouse [id in [10070, 10071]]", "f7 ococic_location [id in [10075, 10076]]", "#10085 L1",
                "f7 ococic_snmainfile [itemid = 10061, auxptyid = 0, snstatus = A, lotnum = null]");
        // With the out channel cleared, the item lookup is cancelled with a request for a sale
        // org, and the warehouse lookup asks for an out channel.
        has(run("open ocepfp_stockout", "set outchannelid null", "item addentry", "f7 itemid 0", "f7 stockid 0"), "f7 cancelled\n  [ocepfp_stockout] message: 请先选择销售组织",
                "message: 请先选择出库渠道");
    }

    @Test
    void billTypeChangeAsksThenClearsEveryRow() {
        // Declining keeps type 10030. Accepting takes out direction 2 from type 10031, clears the
        // order channel and empties goodslist, including all three rows.
        String out = rows("item addentry", "set billtypeid 10031", "confirm no", "show", "set billtypeid 10031", "confirm yes", "show");
        has(out, "confirm: 单据类型切换", "billtypeid = #10030 out", "billtypeid = #10031 back", "outdirection = 2", "orderchannelid = null\n");
        assertTrue(out.substring(out.lastIndexOf("> show")).contains("goodslist:\n  orderchannelid"), out);
    }

    @Test
    void outChannelChangeRedefaultsHeadAndRows() {
        // Channel 10007 clears the order channel and brings org 10008 and its default warehouse
        // 10073 to the rows, replacing the 10071 set on row 0.
        String out = rows("set stockid 10071 0", "set outchannelid 10007", "show");
        has(out, "orderchannelid = null", "org = #10008 org2", "ownerid = #10007 out2", "stockid = #10073 wh3");
        assertFalse(out.contains("stockid = #10071"), out);
    }

    @Test
    void clearedFieldsAndAChannelWithoutWarehouseResetRows() {
        // None of these steps may throw or leave a warehouse on any row: clearing a warehouse and
        // an item, switching to shop 10002 that owns no warehouse, clearing bill type and out
        // channel, then submitting and unsubmitting.
        String out = rows("set stockid null 0", "set itemid null 1", "set outchannelid 10002", "item addentry", "set billtypeid null", "set outchannelid null",
                "op submit", "op unsubmit", "show");
        has(out, "confirm: 单据类型切换", "control stockaddrid {row0.disabled=true", "unitid = null\n    [2]", "outchannelid = null");
        assertFalse(out.contains("Exception") || out.contains("stockid = #"), out);
    }

    @Test
    void orderChannelChangeClearsRowsOnlyWhenConfirmed() {
        // Declining keeps row [1]; accepting sets 10002 and empties goodslist.
        String out = rows("set orderchannelid null", "confirm no", "show", "set orderchannelid 10002", "confirm yes", "show");
        has(out, "confirm: 要货渠道发生变更，是否删除分录？", "[1]", "goodslist:\n  orderchannelid = #10002");
    }

    @Test
    void itemGivesUnitsOwnerWarehouseAndStatus() {
        // Juice takes its sale unit 10041 as the row unit and bottle 10040 as base. The juicer row
        // adds serial unit 10042. Only row 0 allows lots.
        has(rows("show"), "unitid = #10041 box", "baseunitid = #10040 bottle", "auxptyunitid = #10041 box", "materielid = #10050",
                "ownerid = #10001 out", "stockid = #10070 wh", "stockaddrid = #10075 A", "stockstatusid = #10080 ok", "stocktypeid = #10081 normal",
                "snunitid = #10042 set", "control lotid {row0.disabled=false, row1.disabled=true}");
    }

    @Test
    void quantityIsRoundedToTheUnitAndConvertedNegativeRefused() {
        String out = rows("set quantity 2.5 0", "set quantity -1 0", "set quantity 3 1", "show", "set unitid 10040 0", "set quantity 36 0", "show");
        // In boxes, 2.5 rounds to 2, giving base 2 × 12 = 24 and auxiliary 2; -1 is refused. The
        // juicer row's 3 becomes its serial quantity. In bottles, 36 gives base 36 and 36 / 12 = 3
        // boxes.
        has(out, "message: 商品数量不能为负数", "quantity = 2\n", "basequantity = 24", "auxquantity = 2\n", "snquantity = 3", "basequantity = 36", "auxquantity = 3\n");
    }

    @Test
    void warehouseWithLocationsGetsTheDefaultOtherwiseNone() {
        // Warehouse 10071 has no locations enabled, so the location stays empty and locked;
        // returning to 10070 restores its default A.
        has(rows("set stockid 10071 0", "show"), "stockaddrid = null", "control stockaddrid {row0.disabled=true");
        has(rows("set stockid 10071 0", "set stockid 10070 0", "show"), "stockaddrid = #10075 A", "control stockaddrid {row0.disabled=false");
    }

    @Test
    void lotGivesNumberAndDates() {
        has(rows("set lotid 10085 0", "show"), "lotnumber = L1", "productdate = 2026-01-01", "expirydate = 2027-01-01", "control productdate {row0.disabled=true}");
    }

    @Test
    void productionAfterExpiryIsWarned() {
        // A production date of 2027-06-01 after expiry 2027-01-01 raises the warning.
        has(rows("set expirydate 2027-01-01 0", "set productdate 2027-06-01 0"), "message: 生产日期大于有效期至");
    }

    @Test
    void confirmShipmentStoresAnAuditedOutBillUpToTheUnshippedQuantity() {
        // Confirming with no serial on the juicer row fails, and 11 boxes exceed the unshipped 10;
        // then 4 boxes ship. The form closes, and the stored out bill is audited with base 4 × 12
        // = 48. That leaves 10 - 4 = 6 to ship when the line is opened again.
        String out = run("open ocepfp_stockout saleOrderId=10100 entryIds=10101,10103", "item confirmout", "row goodslist 1", "item addserialentry",
                "set serialid 10090 0", "set serialnumber SN1 0", "set quantity 11 0", "item confirmout", "set quantity 4 0", "item confirmout",
                "show entity ococic_channeloutbill", "open ocepfp_stockout saleOrderId=10100 entryIds=10101", "show");
        has(out, "第2行的商品已启用序列号", "第1行出库数量须大于0且不超过可出库数量10", "message: 出库成功\n  [ocepfp_stockout] closed", "billstatus = C",
                "serialnumber = SN1", "basequantity = 48", "sendqty = 6");
    }

    @Test
    void saveSubmitAndQuickOutNeedRowsItemsAndSerialNumbers() {
        // Save, submit and quick out each refuse a bill with no rows.
        has(run("open ocepfp_stockout", "item save", "item submit", "item quickoutbill"), "message: 请至少添加一条子分录\n> item submit\n  [ocepfp_stockout] message: 请至少添加一条子分录\n> item quickoutbill\n  [ocepfp_stockout] message: 请至少添加一条子分录");
        // On quick out, a row without an item gives both an empty-item and a missing-item message.
        has(run("open ocepfp_stockout", "item addentry", "item quickoutbill"), "分录1行，商品编码为空", "第1行，商品编码不存在");
        String out = rows("item save", "row goodslist 1", "item addserialentry", "item submit", "set serialnumber SN1 0", "item save");
        has(out, "第2行，商品已启用序列号，请填写序列号", "第2行分录，对应的序列号单据体，第1行序列号为空");
        // The final save, after the serial number is set, prints nothing.
        assertTrue(out.endsWith("> item save\n"), out);
    }

    @Test
    void addedRowGetsTheChannelDefaultsOthersKeepTheirs() {
        String out = rows("set stockid 10071 0", "set lotid 10085 0", "item addentry", "show");
        // The new row [2] takes channel 10001 as owner and keeper, location 10075 and no lot,
        // while row 0 keeps warehouse 10071 and lot L1.
        has(out, "stockid = #10071 wh2", "lotnumber = L1", "[2]\n      keeperid = #10001 out\n      lotid = null\n      lotnumber = null\n      ownerid = #10001 out\n      stockaddrid = #10075 A");
    }

    @Test
    void serialRowsOnlyForASerialItem() {
        // With no item on the row, no serial row is added; of the two item rows, only the juicer
        // row gets serial row [0].
        has(run("open ocepfp_stockout", "item addentry", "item addserialentry", "show"), "message: 请先选定分录行中的商品", "subentryentity:\n  orderchannelid");
        has(rows("row goodslist 0", "item addserialentry", "row goodslist 1", "item addserialentry", "show"), "message: 商品未启用序列号，不允许添加",
                "subentryentity:\n        [0]");
    }

    @Test
    void operationsLockTheBill() {
        String out = rows("set quantity 1 0", "op save", "show", "op submit", "show", "op unsubmit", "show");
        // Save locks the bill type. Submit (status B) locks the lots on both rows while the
        // present flag stays open. Unsubmit opens row 0's lot again.
        has(out, "control billtypeid {disabled=true}", "billstatus = B", "control lotid {row0.disabled=true, row1.disabled=true}",
                "control ispresent {row0.disabled=false, row1.disabled=false}", "control lotid {row0.disabled=false, row1.disabled=true}");
    }
}
