/*
 * Covers the valet order form: defaults for a new order, which login channels may create one,
 * fields locked on a saved order, and lookup filters. It also covers what happens when the bill
 * type or order channel changes, and submitting. It reuses the list test's data and logs in as
 * user 11001 on agent channel 11100.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Runner;

class ValetOrderBillPluginTest {
    /**
     * Each call builds a new Runner. Data loading and login run first, and only the transcript of
     * the caller's lines is returned.
     */
    static String run(String... lines) {
        Runner runner = new Runner();
        runner.run(ValetOrderListPluginTest.DATA, "login 11001 11100");
        return runner.run(lines);
    }

    @Test
    void newOrderIsForACustomerOfTheLoginChannel() {
        // The open under channel 11100 succeeds with the agent's supply relation 11300. The regex
        // then expects one refusal before the extra channel data line and a different refusal
        // twice after it.
        String out = run("open ocepfp_valetorder", "show", "login 11001 11101", "open ocepfp_valetorder",
                "data {\"ocdbd_channel\": [{\"id\": 11101, \"enable\": \"1\"}]}", "open ocepfp_valetorder", "login 11001 11103", "open ocepfp_valetorder");
        assertTrue(out.matches("(?s).*billstatus = A\\s+billtypeid = #100004\\s+businesstypeid = #11061 分销.*isvaletorder = 1.*orderchannelid = #11101 shop"
                + ".*salechannelid = #11100\\s+saleorgid = #11010\\s+settlecurrency = #11040\\s+settleorgid = #11010.*supplierid = #11300\\s+supplyrelation = B"
                + ".*control add \\{hidden=true\\}.*control recentry_tab \\{hidden=true\\}.*control save \\{hidden=true\\}.*control settleorgid \\{disabled=true\\}"
                + ".*control supplierid \\{disabled=true\\}.*control unsubmit \\{hidden=true\\}"
                + ".*open ocepfp_valetorder\\s+\\S+ message: 当前渠道未绑定供货关系，不能创建代客下单。\\s+> data"
                + "(.*open ocepfp_valetorder\\s+\\S+ message: 未获取到当前渠道性质，不能创建代客下单，请切换渠道。\\s*){2}"), out);
    }

    @Test
    void savedOrderOpensWithSalesmanDepartmentAndBillTypeLocked() {
        String out = run("open ocepfp_valetorder pkId=11500", "show");
        assertTrue(out.matches("(?s).*number = DK-11500.*billtypeid \\{disabled=true\\}.*departmentid \\{disabled=true\\}.*salerid \\{disabled=true\\}.*"), out);
    }

    @Test
    void billTypeChangeClearsTheGoods() {
        // Changing the bill type empties the goods list, so the regex needs hastax right after the
        // list header.
        String out = run("open ocepfp_valetorder pkId=11504", "set billtypeid 11050", "show");
        assertTrue(out.matches("(?s).*billtypeid = #11050\\s+goodslist:\\s+hastax.*"), out);
    }

    @Test
    void orderChannelChangeTakesItsSupplyRelation() {
        // Supplier 11303 comes from the enabled authorization row whose order channel is 11103.
        String out = run("open ocepfp_valetorder", "set orderchannelid 11103", "show");
        assertTrue(out.matches("(?s).*orderchannelid = #11103.*saleorgid = #11010.*supplierid = #11303\\s+supplyrelation = B.*"), out);
    }

    @Test
    void lookupsOfOrderChannelAndBillType() {
        // The channel lookup offers only the shops authorized under agent 11100. The bill type
        // lookup offers only the types whose customer owner is B. Channel 11103 has property A, so
        // its bill type lookup is refused. With no channel set, the lookup asks for a channel
        // first.
        String out = run("open ocepfp_valetorder", "f7 orderchannelid", "f7 billtypeid", "set orderchannelid 11103", "f7 billtypeid",
                "set orderchannelid null", "f7 billtypeid");
        assertTrue(out.matches("(?s).*f7 ocdbd_channel \\[id in \\[11101, 11103\\]\\].*f7 bos_billtype \\[id in \\[100004, 11050\\]\\]"
                + ".*订货渠道性质为直接供货，不能创建代客下单，请切换渠道。.*请先选择订货渠道。.*"), out);
    }

    @Test
    void submitStoresTheOrderAndOpensTheValetOrderList() {
        // Juice has a price of 10, so 4 units make a tax amount of 40. After the submit, the list
        // opens and shows 3 rows from 2 orders.
        String out = run("open ocepfp_valetorder", "op addentry", "set itemid 11401 0", "set alterqty 4 0", "op submit", "show entity ocepfp_demandorder");
        assertTrue(out.matches("(?s).*operation submit done\\s+\\S+ opened ocepfp_valetorderlist \\(MainTab\\) \\{\\}\\s+\\S+ page 1: 3 rows of 2"
                + ".*\\s1000\\d+\\s.*billstatus = B.*alterqty = 4.*itemid = #11401 juice.*taxamount = 40.*isvaletorder = 1.*"), out);
    }
}
