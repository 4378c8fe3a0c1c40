package kd.occ.ocbmall.business.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbmall.business.stock.InChannelHelper;
import kd.occ.ocbmall.business.stock.OutChannelHelper;

/**
 * 单据转换：销售订单下推渠道出库单
 */
public class BotpHelper {

    /**
     * 销售订单所选分录下推渠道出库单（只生成，不保存），供确认发货界面展示
     */
    public static DynamicObject botpToChannelOutbill(List<DynamicObject> saleOrderSubEntries, String saleOrderId, List<DynamicObject> saleOrderEntries) {
        return PushChannelOutBill(saleOrderSubEntries, saleOrderId, saleOrderEntries);
    }

    /**
     * 销售订单所选分录下推渠道出库单：出库渠道为订单的销售渠道，每个交货明细一行，出库数量为分录未出库数量
     * @return 渠道出库单（未保存），没有可下推的明细时为null
     */
    public static DynamicObject PushChannelOutBill(List<DynamicObject> saleOrderSubEntries, String saleOrderId, List<DynamicObject> saleOrderEntries) {
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, "ocbsoc_saleorder");
        if (saleOrder == null || saleOrderSubEntries == null || saleOrderSubEntries.isEmpty()) {
            return null;
        }
        long outChannelId = saleOrder.getLong("salechannelid_id");
        long orgId = saleOrder.getLong("saleorgid_id");
        Long billTypeId = OutChannelHelper.getDefaultBillTypeId();
        DynamicObject outBill = BusinessDataServiceHelper.newDynamicObject("ococic_channeloutbill");
        outBill.set("billtypeid", billTypeId);
        outBill.set("outchannelid", outChannelId);
        outBill.set("orderchannelid", saleOrder.getLong("orderchannelid_id"));
        outBill.set("org", orgId);
        outBill.set("saleorgchannelid", InChannelHelper.getsellOrgChannelId(outChannelId, orgId));
        outBill.set("outdirection", OutChannelHelper.getInWay(billTypeId) ? "1" : "2");
        outBill.set("currencyid", OutChannelHelper.getCurrencyID(outChannelId));
        outBill.set("outdate", new Date());
        outBill.set("billstatus", "A");
        Long warehouseId = OutChannelHelper.getWareHouseID(outChannelId);
        DynamicObjectCollection billEntry = outBill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : saleOrderEntries) {
            //分录未出库数量，按交货明细依次分配
            BigDecimal unOutQty = entry.getBigDecimal("qty").subtract(getOutQty(entry.getPkValue()));
            for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentryentity")) {
                if (!saleOrderSubEntries.contains(subEntry)) {
                    continue;
                }
                BigDecimal qty = unOutQty.min(subEntry.getBigDecimal("sub_qty")).max(BigDecimal.ZERO);
                unOutQty = unOutQty.subtract(qty);
                long itemId = entry.getLong("itemid_id");
                Long materialId = entry.getLong("materialid_id");
                Long unitId = entry.getLong("unitid_id");
                Long baseUnitId = InChannelHelper.getBaseunitId(itemId);
                Long assistUnitId = InChannelHelper.getAssistUnit(itemId);
                Long serialUnitId = InChannelHelper.getSerialUnit(itemId);
                BigDecimal baseQty = InChannelHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
                DynamicObject line = billEntry.addNew();
                line.set("itemid", itemId);
                line.set("materielid", materialId);
                line.set("auxptyid", entry.getLong("auxptyid_id"));
                line.set("unitid", unitId);
                line.set("sendqty", qty);
                line.set("quantity", qty);
                line.set("baseunitid", baseUnitId);
                line.set("basequantity", baseQty);
                line.set("auxptyunitid", assistUnitId);
                line.set("auxquantity", InChannelHelper.calculateDestQty(baseQty, materialId, baseUnitId, assistUnitId));
                line.set("snunit", serialUnitId);
                line.set("snquantity", InChannelHelper.calculateDestQty(baseQty, materialId, baseUnitId, serialUnitId));
                line.set("stockstatusid", InChannelHelper.getStockStatus());
                line.set("stocktypeid", InChannelHelper.getStockType());
                line.set("ownertype", "ocdbd_channel");
                line.set("ownerid", outChannelId);
                line.set("keepertype", "ocdbd_channel");
                line.set("keeperid", outChannelId);
                line.set("stockid", warehouseId);
                if (InChannelHelper.whetherEnableWarehouseLocation(warehouseId)) {
                    line.set("stockaddrid", InChannelHelper.getDefaultLocationId(warehouseId));
                }
                for (String bill : new String[] { "srcbill", "mainbill" }) {
                    line.set(bill + "entity", "ocbsoc_saleorder");
                    line.set(bill + "number", saleOrder.getString("billno"));
                    line.set(bill + "id", saleOrder.getPkValue());
                    line.set(bill + "entryid", entry.getPkValue());
                    line.set(bill + "entryseq", entry.get("seq"));
                }
                line.set("present", entry.getBoolean("ispresent"));
            }
        }
        return outBill;
    }

    /**
     * 确认出库：校验出库数量（大于0且不超过可出库数量），保存并审核渠道出库单
     */
    public static void confirmOutStockOperation(DynamicObject outBill) {
        if (outBill == null || outBill.getDynamicObjectCollection("billentry").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可出库的订单分录。", "BotpHelper_0", "occ-ocbmall-business"));
        }
        DynamicObjectCollection billEntry = outBill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntry.size(); i++) {
            BigDecimal qty = billEntry.get(i).getBigDecimal("quantity");
            BigDecimal sendQty = billEntry.get(i).getBigDecimal("sendqty");
            if (qty.signum() <= 0 || qty.compareTo(sendQty) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行出库数量须大于0且不超过可出库数量%2$s。", "BotpHelper_1", "occ-ocbmall-business"),
                        i + 1, sendQty.stripTrailingZeros().toPlainString()));
            }
        }
        outBill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] { outBill });
    }

    /**
     * 销售订单分录已出库（已审核渠道出库单）的数量
     */
    private static BigDecimal getOutQty(Object saleOrderEntryId) {
        QFilter filter = new QFilter("billentry.srcbillentryid", "=", saleOrderEntryId).and("billstatus", "=", "C");
        return QueryServiceHelper.query("ococic_channeloutbill", "billentry.quantity", filter.toArray()).stream()
                .map(r -> r.getBigDecimal("billentry.quantity")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
