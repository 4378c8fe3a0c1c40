/*
 * Drives the inventory report form through Runner scripts and checks its text output. The checks
 * cover who may report, the filtered lookups, the defaults that an item, warehouse and lot bring
 * to a row, quantity rounding, and the save and submit checks. Most cases reuse the stock-out test
 * data and start from a report of channel 10004 whose row 0 holds juice.
 */
package kd.occ.ocbmall.formplugin.b2b.stock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class InventoryReportEditPluginTest {
    /** a report of channel 10004 (report by inventory, storage function) with a row of juice (row 0) */
    private static String run(String... lines) {
        // Joins the five fixed setup lines and the case's steps into one script.
        String[] all = new String[lines.length + 5];
        System.arraycopy(new String[] { StockOutEditPluginTest.DATA, "login 1 10004", "open ocepfp_inventoryreport", "item addentry", "set itemid 10060 0" }, 0, all, 0, 5);
        System.arraycopy(lines, 0, all, 5, lines.length);
        return new Runner().run(all);
    }

    private static void has(String out, String... parts) {
        for (String p : parts) assertTrue(out.contains(p), p + "\n" + out);
    }

    @Test
    void newReportIsForTheLoginChannelWhenItReportsStock() {
        has(run("show"), "reportchannelid = #10004 rep", "org = #10009 org", "billtypeid = #1178801925249085440 report", "billstatus = A", "reportdate = ");
        // Logged in as channel 10001, which has no channel function 3 and uses control mode A, the
        // new report gets no reporting channel.
        String out = new Runner().run(StockOutEditPluginTest.DATA, "login 1 10001", "open ocepfp_inventoryreport", "show");
        assertFalse(out.contains("reportchannelid"), out);
    }

    @Test
    void reportChannelChangeAsksThenClearsRowsOrRestores() {
        // Declining keeps channel 10004; accepting switches to 10001 and empties goodslist, which
        // then prints with no rows.
        String out = run("set reportchannelid 10001", "confirm no", "show", "set reportchannelid 10001", "confirm yes", "show");
        has(out, "confirm: 要货渠道发生变更，是否删除分录？", "reportchannelid = #10004 rep", "goodslist:\n  org = #10009 org\n  reportchannelid = #10001 out");
    }

    @Test
    void lookupsAreFilteredByChannelItemAndWarehouse() {
        String out = run("f7 reportchannelid", "f7 itemid 0", "f7 warehouseid 0", "f7 locationid 0", "f7 unitid 0", "f7 lotnumberid 0", "f7 serialid 0");
        // Of the user's channels 10001, 10004 and 10007, only 10004 meets function 3 and mode B.
        // The warehouse lookup holds only 10072, owned by 10004, and the unit lookup holds the
        // three units of group 10045.
        has(out, "f7 ocdbd_channel [channelfunctions.fbasedataid.id = 3, invcontrolmode = B, enable = 1, id in [10001, 10004, 10007]]\n    #10004 rep\n>",
                "f7 ocdbd_iteminfo [enable = 1, status = C, id not in []]", "f7 ococic_warehouse [id in [10072]]", "f7 ococic_location [id in []]",
                "f7 bd_measureunits [id in [10040, 10041, 10042]]", "f7 ococic_lot [id in [10085]]", "f7 ococic_snmainfile [id in []]");
    }

    @Test
    void itemGivesUnitsOwnerWarehouseAndStatus() {
        has(run("show"), "unitid = #10040 bottle", "baseunitid = #10040 bottle", "assistunitid = #10041 box", "ownerid = #10004 rep",
                "warehouseid = #10072 repwh", "stockstatusid = #10080 ok", "stocktypeid = #10081 normal", "control lotnumberid {row0.disabled=false}");
    }

    @Test
    void auxPropertyChangeClearsLotAndSerials() {
        has(run("set lotnumberid 10085 0", "data {\"ocdbd_auxpty\": [{\"id\": 10099}]}", "set auxptyid 10099 0", "show"), "lotnumber = null", "lotnumberid = null", "producedate = null");
    }

    @Test
    void warehouseWithLocationsGetsTheDefault() {
        has(run("set warehouseid 10070 0", "show"), "locationid = #10075 A", "control locationid {row0.disabled=false}");
        // Warehouse 10071 has no locations enabled, so no location is set and the field is locked.
        has(run("set warehouseid 10071 0", "show"), "locationid = null", "control locationid {row0.disabled=true}");
    }

    @Test
    void quantityIsRoundedAndConvertedNegativeRefused() {
        // 25.5 rounds to 25 in the precision-0 bottle unit, which is also the base unit; 25 / 12
        // per box rounds to 2 boxes; -3 is refused and 25 stays.
        has(run("set qty 25.5 0", "set qty -3 0", "show"), "message: 商品数量不能为负数", "qty = 25\n", "baseqty = 25\n", "assistqty = 2\n");
    }

    @Test
    void lotGivesNumberAndDatesClearedWithTheItem() {
        // Clearing the item also clears the lot that was picked for it.
        has(run("set lotnumberid 10085 0", "show", "set itemid null 0", "show"), "lotnumber = L1", "producedate = 2026-01-01", "expirydate = 2027-01-01",
                "control producedate {row0.disabled=true}", "lotnumberid = null");
    }

    @Test
    void serialGivesItsNumber() {
        has(run("item addentry", "set itemid 10061 1", "item addserialentry", "set serialid 10090 0", "show"), "serialid = #10090\n          serialnumber = SN1");
    }

    @Test
    void rowRemarkIsCutTo255() {
        String out = run("set rowremark " + "x".repeat(300) + " 0", "show");
        // Of 300 characters, the first 255 are kept.
        has(out, "rowremark = " + "x".repeat(255) + "\n");
    }

    @Test
    void saveAndSubmitNeedRowsItemsAndSerialNumbers() {
        has(new Runner().run(StockOutEditPluginTest.DATA, "login 1 10004", "open ocepfp_inventoryreport", "item save", "item addentry", "item submit"),
                "message: 请至少添加一条子分录。", "message: 第1行，商品编码不存在。");
        // Row 2 holds serial item 10061: save asks for a serial row, submit asks for that row to
        // be filled, and the last submit after filling it prints nothing.
        String out = run("item addentry", "set itemid 10061 1", "set qty 1 1", "item save", "item addserialentry", "item submit", "set serialid 10090 0", "item submit");
        has(out, "第2行，商品已启用序列号，请填写序列号。", "第2行，行分录，对应的序列号单据体，第1行序列号为空，请检查。");
        assertTrue(out.endsWith("> item submit\n"), out);
    }

    @Test
    void serialRowsOnlyForASerialItem() {
        // Juice has no serials, so no serial row is added and subentryentity prints empty.
        has(run("item addserialentry", "show"), "message: 商品未启用序列号，不允许添加。", "subentryentity:\n      unitid");
    }
}
