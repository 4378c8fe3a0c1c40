package kd.occ.ocbmall.formplugin.b2b.ordersign;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class OrderSignListTest {
    private static final String DATA = """
            data {"ocdbd_iteminfo": [{"id": 8001, "name": "水"}, {"id": 8002, "name": "机", "enableserial": true}],
             "ococic_warehouse": [{"id": 8010, "name": "主仓", "ownerchannelid": 8100, "isdefault": "1", "enable": "1", "status": "C", "enablelocation": true},
              {"id": 8011, "name": "备仓", "ownerchannelid": 8100, "enable": "1", "status": "C"}, {"id": 8012, "name": "他仓", "ownerchannelid": 8101, "enable": "1", "status": "C"}],
             "ococic_location": [{"id": 8020, "name": "A", "warehouseid": 8010, "isdefault": "1", "enable": "1"}, {"id": 8021, "name": "B", "warehouseid": 8010, "enable": "1"}],
             "ococic_snmainfile": [{"id": 8041, "name": "SN2"}],
             "ocbsoc_delivery_record": [{"id": 8030, "billno": "F30", "deliverdate": "2026-01-01", "customer": 8100, "billstatus": "B", "deliverydetail": [
               {"id": 8031, "item": 8001, "deliverqty": 10, "deliverbaseqty": 20, "signqty": 2, "refuseqty": 1, "orderchannelid": 8100, "mainbillid": 8090, "entryclosestatus": "A"},
               {"id": 8032, "item": 8002, "deliverqty": 3, "deliverbaseqty": 3, "orderchannelid": 8100, "entryclosestatus": "A",
                "subentryentity": [{"id": 8033, "ocicserialid": 8040}, {"id": 8034, "ocicserialid": 8041}]},
               {"id": 8035, "item": 8001, "deliverqty": 1, "orderchannelid": 8100, "entryclosestatus": "B"}]},
              {"id": 8036, "deliverdate": "2026-01-02", "receivechannelid": 8100, "billstatus": "D", "deliverydetail": [{"id": 8037, "item": 8001, "deliverqty": 1, "orderchannelid": 8100, "entryclosestatus": "A"}]},
              {"id": 8038, "customer": 8101, "billstatus": "B", "deliverydetail": [{"id": 8039, "item": 8001, "deliverqty": 1, "orderchannelid": 8101, "entryclosestatus": "A"}]},
              {"id": 8045, "customer": 8100, "billstatus": "A", "deliverydetail": [{"id": 8046, "item": 8001, "deliverqty": 1, "orderchannelid": 8100, "entryclosestatus": "A"}]}]}""";

    private static String run(String... lines) {
        // Puts the data, a login to channel 8100 and the opening of the list ahead of the caller's
        // steps.
        String[] all = new String[lines.length + 3];
        all[0] = DATA;
        all[1] = "login 8001 8100";
        all[2] = "open ocepfp_ordersign";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return new Runner().run(all);
    }

    @Test
    void listsOpenLinesOfLoginChannelWithDefaultWarehouseAndLocation() {
        String out = run("show");
        assertTrue(out.contains("page 1: 3 rows of 3"), out);
        assertTrue(out.matches("(?s).*deliveryentryid = 8037.*deliveryentryid = 8031.*maxsignqty = 7.*signqty = 7.*deliveryentryid = 8032.*"), out);
        assertFalse(out.contains("= 8035") || out.contains("= 8039") || out.contains("= 8046"), out);
        assertTrue(out.contains("locationid = #8020 A") && out.contains("warehouseid = #8010 主仓"), out);
        // Only row 2, the serial item 8032, keeps the serial picker and has its sign quantity
        // locked, because that quantity comes from the picked serials.
        assertTrue(out.contains("control selectsn {row0.hidden=true, row1.hidden=true}") && out.contains("control signqty {row2.disabled=true}"), out);
    }

    @Test
    void doubleClickDoesNothing() {
        // Nothing follows the echoed command, so a double click writes no output.
        assertTrue(run("dblclick deliverydetail 0").endsWith("> dblclick deliverydetail 0\n"));
    }

    @Test
    void signChecksEachRuleThenPushesStockInBillAndWritesBack() {
        // The sign attempts fail in turn on no selection, a row without quantity or warehouse, 8
        // above the maximum 7, a refusal of 3 where only 7 - 5 = 2 is left, and a missing
        // warehouse; the last attempt succeeds.
        String out = run("item toolbar sign", "select deliverydetail 1 2", "item toolbar sign", "select deliverydetail 1",
                "set signqty 8 1", "item toolbar sign", "set signqty 5 1", "set refuseqty 3 1", "item toolbar sign",
                "set refuseqty 2 1", "set warehouseid null 1", "item toolbar sign", "set warehouseid 8011 1", "item toolbar sign",
                "show entity ococic_channelinbill", "show entity ocbsoc_delivery_record");
        assertTrue(out.matches("(?s).*请先选择行.*请先填写签收数量和仓库.*签收数量不能大于可签收数量.*据收数量不能大于可拒收数量"
                + ".*请先填写仓库和仓位.*签收成功。.*refreshed.*page 1: 2 rows of 2.*"), out);
        assertTrue(out.contains("baseqty = 10\n") && out.contains("qty = 5\n") && out.contains("srcbillentryid = 8031") && out.contains("warehouseid = #8011 备仓"), out);
        // Signed 2 + 5 = 7 and refused 1 + 2 = 3 now cover all 10 delivered, so the line closes
        // with status B and drops out of the refreshed list of 2 rows.
        assertTrue(out.contains("entryclosestatus = B\n        item = #8001 水\n        mainbillid = 8090") && out.contains("refuseqty = 3\n        signqty = 7"), out);
    }

    @Test
    void refreshReloadsThePage() {
        assertTrue(run("item toolbar refresh").endsWith("refreshed\n  [ocepfp_ordersign] page 1: 3 rows of 3\n"));
    }

    @Test
    void pickedSerialsSetSignQtyAndGoToTheStockInBill() {
        String out = run("row deliverydetail 2", "click selectsn", "close 8041", "show", "select deliverydetail 2", "item toolbar sign", "show entity ococic_channelinbill");
        assertTrue(out.contains("opened ocepfp_selectserial (Pop) {deliverybillid=8030, deliveryentryid=8032}"), out);
        // Picking serial 8041 selects subrow 8034 and sets the sign quantity to the single picked
        // serial.
        assertTrue(out.contains("signqty = 1\n      snentryids = 8034"), out);
        assertTrue(out.contains("qty = 1\n") && out.contains("serialid = #8041 SN2"), out);
    }

    @Test
    void warehouseAndLocationLookupsAreFiltered() {
        String out = run("f7 warehouseid 1", "f7 locationid 1");
        // Warehouse 8012 is missing because it belongs to channel 8101, and locations are limited
        // to the row's warehouse 8010.
        assertTrue(out.contains("[enable = 1, status = C, ownerchannelid = 8100]\n    #8010 主仓\n    #8011 备仓\n"), out);
        assertTrue(out.contains("[enable = 1, warehouseid = 8010]\n    #8020 A\n    #8021 B\n"), out);
    }

    @Test
    void warehouseChangeSetsItsDefaultLocation() {
        String out = run("set warehouseid 8011 1", "show", "set warehouseid 8010 1", "show");
        // Warehouse 8011 has no locations enabled, so its location is cleared and locked; 8010
        // brings back its default location 8020 and unlocks the field.
        assertTrue(out.matches("(?s).*locationid = null.*row1.disabled=true.*locationid = #8020 A.*row1.disabled=false.*"), out);
    }

    @Test
    void orderNumberOpensTheDemandOrder() {
        assertTrue(run("row deliverydetail 1", "click orderbillno").contains("opened ocepfp_demandorderview (MainTab) pk 8090 {}"));
    }
}
