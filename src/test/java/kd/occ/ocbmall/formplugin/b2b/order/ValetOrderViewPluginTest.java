/*
 * Checks that the edit button on the valet order view and on the demand order view each opens the
 * matching edit form for the same bill.
 */
package kd.occ.ocbmall.formplugin.b2b.order;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValetOrderViewPluginTest {
    @Test
    void editOpensTheValetOrderAndForTheDemandOrderViewTheDemandOrder() {
        String out = ValetOrderBillPluginTest.run("open ocepfp_valetorderview pkId=11500", "show", "click edit", "show",
                "open ocepfp_demandorderview pkId=11500", "click edit");
        // The pattern needs the view's bill number DK-11500 before the edit form opens and again
        // inside that form.
        assertTrue(out.matches("(?s).*form ocepfp_valetorderview \\{pkId=11500\\}.*number = DK-11500.*"
                + "opened ocepfp_valetorder \\(MainTab, 代客下单-编辑\\) pk 11500 \\{\\}.*form ocepfp_valetorder \\{pkId=11500\\}.*number = DK-11500"
                + ".*opened ocepfp_demandorder \\(MainTab, 要货订单-编辑\\) pk 11500 \\{\\}.*"), out);
    }
}
