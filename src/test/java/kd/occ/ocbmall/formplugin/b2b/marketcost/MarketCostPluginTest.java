/*
 * Drives the market cost application bill through Runner as user 8001 on channel 8010. It checks
 * defaults for a new bill, stored executors, F7 filters, the entry layout chosen by expense type,
 * line amounts, entry date checks, company from department, budget lookup, save and close. User
 * 8001 belongs to department 8102 under 甲公司 and 8103 under 乙公司. Bill 8350 is a draft with two
 * entries, and bill 8355 has status C.
 */
package kd.occ.ocbmall.formplugin.b2b.marketcost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class MarketCostPluginTest {
    private static final String DATA = """
            data {"bos_user": [{"id": 8001, "name": "王", "entryentity": [{"dpt": 8102}, {"dpt": 8103}]}, {"id": 8002, "name": "赵"}],
             "bos_org": [{"id": 8100, "name": "甲公司", "fisaccounting": "1", "fiscompany": "1"}, {"id": 8101, "parent": 8100}, {"id": 8102, "parent": 8100},
              {"id": 8104, "name": "乙公司", "fiscompany": "1"}, {"id": 8103, "parent": 8104}],
             "ocdbd_channel": [{"id": 8010, "name": "经销商", "saleorg": 8101}, {"id": 8011, "name": "门店", "parent": 8010, "channeltype": 3},
              {"id": 8012, "name": "分销商", "parent": 8010, "channeltype": 1}],
             "ocdbd_expensetype": [{"id": 8300, "name": "陈列", "enable": "1"}, {"id": 8301, "name": "促销", "enable": "1"},
              {"id": 8302, "name": "停用", "enable": "0"}, {"id": 8303, "name": "未配", "enable": "1"}],
             "ocdbd_billfield": [{"id": 8310, "number": "executor"}, {"id": 8311, "number": "price"}],
             "ocdbd_billconfig": [{"id": 8320, "expensetype": 8300, "billconfigentry": [{"fieldname": 8310, "isdisplay": true, "isrequired": true}]},
              {"id": 8321, "expensetype": 8301, "billconfigentry": [{"fieldname": 8310, "isdisplay": false}]}, {"id": 8322, "expensetype": 8302}],
             "ocmem_budgetcosts": [{"id": 8340, "number": "YS1", "dept": 8102, "orderchannel": 8010, "currency": 8330, "expensetype": 8301,
              "begindate": "2026-01-01", "enddate": "2099-12-31", "availableamount": 8000}],
             "ocmem_marketcost_apply": [{"id": 8350, "billstatus": "A", "expensetype": 8300, "entryentity": [
               {"id": 8351, "qty": 2, "price": 100, "amount": 200, "entrybegindate": "2099-01-01", "entryenddate": "2099-01-31"},
               {"id": 8352, "qty": 1, "price": 50, "executor": 8001, "entrybegindate": "2099-02-01", "entryenddate": "2099-03-31"}]},
              {"id": 8355, "billstatus": "C"}],
             "ocmem_mcostapply_entry": [{"id": 8351, "executor": [8002]}]}""";

    /**
     * The data, login and open line come first, then the page commands.
     */
    private static String run(String open, String... lines) {
        String[] all = new String[lines.length + 3];
        all[0] = DATA;
        all[1] = "login 8001 8010";
        all[2] = open;
        System.arraycopy(lines, 0, all, 3, lines.length);
        return new Runner().run(all);
    }

    @Test
    void newBillGetsDefaults() {
        // The first of the user's departments, 8102, becomes the department, and its parent 8100
        // becomes the company and settlement org.
        String out = run("open ocmem_marketcost_apply", "show");
        assertTrue(out.contains("billstatus = A\n  company = #8100 甲公司\n  dept = #8102\n  execstatus = A\n  freezestatus = E\n"
                + "  orderchannel = #8010 经销商\n  settleorgid = #8100 甲公司\n"), out);
    }

    @Test
    void storedBillShowsEachEntrysStoredExecutor() {
        // Entry 8351's executor, 8002, comes from the separate entry row, and [^\[]* keeps the
        // match inside row [0].
        assertTrue(run("open ocmem_marketcost_apply pkId=8350", "show").matches("(?s).*\\[0\\][^\\[]*executor = #8002 赵.*"));
    }

    @Test
    void lookupsAreFiltered() {
        // Expense types must be enabled and have a bill config, which leaves out 8302 and 8303.
        // Channels are limited to the login's 8010 and departments to the user's. Settlement orgs
        // must be accounting orgs. Shops must be children of 8010 with channel type 2 to 7, so
        // 8012 (type 1) is left out.
        String out = run("open ocmem_marketcost_apply", "f7 expensetype", "f7 orderchannel", "f7 dept", "f7 settleorgid", "f7 shop");
        assertTrue(out.contains("[enable = 1, id in [8300, 8301, 8302]]\n    #8300 陈列\n    #8301 促销\n>") && out.contains("[id in [8010]]\n    #8010 经销商\n>"), out);
        assertTrue(out.contains("[id in [8102, 8103]]\n    #8102\n    #8103\n>") && out.contains("[fisaccounting = 1]\n    #8100 甲公司\n>"), out);
        assertTrue(out.contains("[parent = 8010, channeltype in [2, 3, 4, 5, 6, 7]]\n    #8011 门店\n"), out);
        assertFalse(out.contains("#8012"), out);
    }

    @Test
    void expenseTypeSetsEntryLayoutAndClearsRows() {
        // 8300's config shows the executor as required, while 8301's hides it and drops the
        // requirement. The change also empties the entries. lastIndexOf takes the output of the
        // second show.
        String out = run("open ocmem_marketcost_apply pkId=8350", "show", "set expensetype 8301", "show");
        assertTrue(out.contains("control executor {hidden=false, required=true}"), out);
        String last = out.substring(out.lastIndexOf("> show"));
        assertTrue(last.contains("control executor {hidden=true, required=false}") && !last.contains("[0]"), out);
    }

    @Test
    void lineAmountIsQtyTimesPositivePrice() {
        // A price of 0 is not taken, so row 0 keeps 100 and the amount is 3 × 100 = 300.
        String out = run("open ocmem_marketcost_apply pkId=8350", "set qty 3 0", "set price 0 0", "show");
        assertTrue(out.contains("amount = 300\n"), out);
    }

    @Test
    void entryDatesAreCheckedAndGiveTheHeadPeriod() {
        // Each rejected date gives a message numbered from row 1. The four checks are a begin
        // before today, a begin after its end, an end before today and an end before its begin.
        // The head period is then asserted as 2099-01-31 to 2099-02-01.
        String out = run("open ocmem_marketcost_apply pkId=8350", "set entrybegindate 2020-01-01 0", "set entrybegindate 2099-02-15 0",
                "set entryenddate 2020-01-01 1", "set entrybegindate null 1", "set entryenddate null 0", "show");
        assertFalse(out.contains("\n!"), out);
        assertTrue(out.matches("(?s).*第1行开始日期不能小于当前日期.*第1行开始日期不能大于结束日期.*第2行结束日期不能小于当前日期.*第2行结束日期不能小于开始日期.*"), out);
        assertTrue(out.contains("begindate = 2099-01-31 00:00:00\n") && out.contains("  enddate = 2099-02-01 00:00:00\n"), out);
    }

    @Test
    void departmentGivesItsCompany() {
        // Department 8103 gives its parent, 乙公司, as the company.
        assertTrue(run("open ocmem_marketcost_apply", "set dept 8103", "show").contains("company = #8104 乙公司"));
    }

    @Test
    void availableBudgetFollowsTheKeys() {
        // The budget matches department 8102, channel 8010, currency 8330 and expense type 8301,
        // so YS1 shows with 8000 available.
        String out = run("open ocmem_marketcost_apply", "set currency 8330", "set expensetype 8301", "show");
        assertTrue(out.contains("budget = 8000\n") && out.contains("number = YS1\n"), out);
    }

    @Test
    void saveStoresEachEntrysExecutor() {
        // Saving writes each entry's executor to ocmem_mcostapply_entry. Row 0 gets the newly set
        // 8001, replacing 8002 for 8351, and row 1 keeps its own 8001.
        String out = run("open ocmem_marketcost_apply pkId=8350", "set executor 8001 0", "op save", "show entity ocmem_mcostapply_entry");
        assertTrue(out.contains("8351\n    executor:\n      [0]\n        fbasedataid = #8001 王\n        pkid = 8351\n"
                + "  8352\n    executor:\n      [0]\n        fbasedataid = #8001 王\n        pkid = 8352\n"), out);
    }

    @Test
    void closeBillClosesAuditedBillOnly() {
        // Draft 8350 cannot be closed, and the failure message joins its lines with CRLF. Bill
        // 8355 closes and is stored with closestatus B.
        String out = run("open ocmem_marketcost_apply pkId=8350", "item toolbar closebill", "open ocmem_marketcost_apply pkId=8355",
                "item toolbar closebill", "show entity ocmem_marketcost_apply");
        assertTrue(out.matches("(?s).*关闭失败。\r\n单据未审核，不能关闭。.*关闭成功！.*closestatus = B.*"), out);
    }
}
