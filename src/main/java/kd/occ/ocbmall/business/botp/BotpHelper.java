/*
 * Turns a delivery record's signed rows into a channel inbound bill, and a sale order's selected
 * delivery details into a channel outbound bill that is then checked and run through save, submit
 * and audit. botpToChannelInbill builds the inbound bill, writes the signed and refused quantities
 * back onto the delivery rows, and saves both objects in one call. PushChannelOutBill only builds
 * the outbound bill. It sizes each line from the order entry's not-yet-shipped quantity, which
 * getOutQty takes from audited outbound bills. confirmOutStockOperation is the step that stores
 * that bill, so the two are meant to run in that order.
 */
package kd.occ.ocbmall.business.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.OperationResultUtil;
import kd.occ.ocbmall.business.stock.InChannelHelper;
import kd.occ.ocbmall.business.stock.OutChannelHelper;
import kd.occ.ocepfp.common.util.StringUtil;

/**
 * 单据下推
 */
public class BotpHelper {

    /**
     * 按发货记录下推渠道入库单：每个签收行生成一行入库分录（签收数量、签收仓库和仓位、所选序列号），
     * 并反写发货记录行的签收数量和拒收数量，全部签收或拒收的行关闭
     * @param signRows 签收行：deliveryentryid、orderchannelid、signqty、refuseqty、warehouseid、locationid、snentryids
     * @param deliveryBillId 发货记录id
     * @return 错误信息，成功时返回空串
     */
    public static String botpToChannelInbill(List<DynamicObject> signRows, String deliveryBillId) {
        // Loads the full record, including the deliverydetail rows and their serial subentries,
        // because those rows are changed here and saved back at the end.
        DynamicObject deliveryRecord = BusinessDataServiceHelper.loadSingle(deliveryBillId, "ocbsoc_delivery_record");
        if (deliveryRecord == null) {
            return String.format(ResManager.loadKDString("发货记录%s不存在。", "BotpHelper_0", "occ-ocbmall-business"), deliveryBillId);
        }
        // Indexes the detail rows by id as a string, so each sign row's deliveryentryid can be
        // matched directly. The map holds the loaded objects themselves, so writes made through it
        // land on deliveryRecord.
        Map<String, DynamicObject> detailMap = deliveryRecord.getDynamicObjectCollection("deliverydetail").stream()
                .collect(Collectors.toMap(r -> r.getString("id"), Function.identity()));
        DynamicObject inBill = BusinessDataServiceHelper.newDynamicObject("ococic_channelinbill");
        inBill.set("billstatus", "A");
        inBill.set("bizdate", new Date());
        // The inbound channel comes from the first sign row only, so all rows are expected to
        // share one orderchannelid; an empty list throws here.
        inBill.set("inchannelid", signRows.get(0).getLong("orderchannelid"));
        inBill.set("srcbillid", deliveryRecord.getPkValue());
        inBill.set("srcbillnumber", deliveryRecord.getString("billno"));
        DynamicObjectCollection goodsList = inBill.getDynamicObjectCollection("goodslist");
        for (DynamicObject signRow : signRows) {
            DynamicObject detail = detailMap.get(signRow.getString("deliveryentryid"));
            // Only open rows (status A) can be signed. A missing or closed row ends the whole call
            // with a message before the save, so no inbound bill is stored; rows handled earlier
            // in the loop were changed in memory only.
            if (detail == null || !"A".equals(detail.getString("entryclosestatus"))) {
                return String.format(ResManager.loadKDString("发货记录%s的签收行已关闭。", "BotpHelper_1", "occ-ocbmall-business"), deliveryRecord.getString("billno"));
            }
            BigDecimal signQty = signRow.getBigDecimal("signqty");
            BigDecimal deliverQty = detail.getBigDecimal("deliverqty");
            DynamicObject goods = goodsList.addNew();
            goods.set("itemid", detail.getLong("item"));
            goods.set("auxptyid", detail.getLong("auxpty"));
            goods.set("unitid", detail.getLong("unit"));
            goods.set("qty", signQty);
            // The base quantity is scaled by the delivered ratio and kept at ten decimals with
            // half-up rounding. Signing 3 of a delivered 6 whose base quantity is 12 gives 3 × 12
            // / 6 = 6.0000000000. deliverqty must be non-zero for the division.
            goods.set("baseqty", signQty.multiply(detail.getBigDecimal("deliverbaseqty")).divide(deliverQty, 10, RoundingMode.HALF_UP));
            goods.set("warehouseid", signRow.getLong("warehouseid"));
            goods.set("locationid", signRow.getLong("locationid"));
            goods.set("srcbillentryid", detail.getPkValue());
            // snentryids is a delimited list of ids. Only this delivery row's serial subentries
            // whose id is in that list are copied, each carrying its serial id, so ids belonging
            // to other rows match nothing here.
            List<String> snEntryIds = StringUtil.toList(signRow.getString("snentryids"));
            for (DynamicObject sn : detail.getDynamicObjectCollection("subentryentity")) {
                if (snEntryIds.contains(sn.getString("id"))) {
                    goods.getDynamicObjectCollection("subentryentity").addNew().set("serialid", sn.getLong("ocicserialid"));
                }
            }
            // 反写签收数量、拒收数量
            detail.set("signqty", detail.getBigDecimal("signqty").add(signQty));
            // Both quantities add onto earlier signings, so the row keeps running totals rather
            // than this call's amounts.
            detail.set("refuseqty", detail.getBigDecimal("refuseqty").add(signRow.getBigDecimal("refuseqty")));
            // The row closes (status B) once signed plus refused reaches the delivered quantity.
            // Delivered 10, earlier signed 4, now signing 5 and refusing 1 gives 10, so it closes,
            // and a later call naming it is rejected by the status check above.
            if (detail.getBigDecimal("signqty").add(detail.getBigDecimal("refuseqty")).compareTo(deliverQty) >= 0) {
                detail.set("entryclosestatus", "B");
            }
        }
        // The new bill and the changed delivery record are passed to a single save call.
        SaveServiceHelper.save(new DynamicObject[] { inBill, deliveryRecord });
        // An empty string tells the caller it succeeded; any other return value is an error
        // message.
        return "";
    }

    /**
     * 销售订单所选分录下推渠道出库单（只生成，不保存），供确认发货界面展示
     */
    public static DynamicObject botpToChannelOutbill(List<DynamicObject> saleOrderSubEntries, String saleOrderId, List<DynamicObject> saleOrderEntries) {
        // Delegates unchanged; nothing is stored until confirmOutStockOperation runs on the
        // result.
        return PushChannelOutBill(saleOrderSubEntries, saleOrderId, saleOrderEntries);
    }

    /**
     * 销售订单所选分录下推渠道出库单：出库渠道为订单的销售渠道，每个交货明细一行，出库数量为分录未出库数量
     * @return 渠道出库单（未保存），没有可下推的明细时为null
     */
    public static DynamicObject PushChannelOutBill(List<DynamicObject> saleOrderSubEntries, String saleOrderId, List<DynamicObject> saleOrderEntries) {
        // The order is read only for header values (channels, org, bill number, id). The lines
        // come from saleOrderEntries, not from this object.
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId, "ocbsoc_saleorder");
        if (saleOrder == null || saleOrderSubEntries == null || saleOrderSubEntries.isEmpty()) {
            // No order, or no selected details, gives null. A non-empty selection that allocates
            // nothing still returns a bill with an empty billentry, and confirmOutStockOperation
            // rejects that bill.
            return null;
        }
        // The order's sale channel ships the goods. It becomes the outbound channel and each
        // line's owner and keeper, and it is the source of the currency and the warehouse.
        long outChannelId = saleOrder.getLong("salechannelid_id");
        long orgId = saleOrder.getLong("saleorgid_id");
        Long billTypeId = OutChannelHelper.getDefaultBillTypeId();
        DynamicObject outBill = BusinessDataServiceHelper.newDynamicObject("ococic_channeloutbill");
        outBill.set("billtypeid", billTypeId);
        outBill.set("outchannelid", outChannelId);
        outBill.set("orderchannelid", saleOrder.getLong("orderchannelid_id"));
        outBill.set("org", orgId);
        // 0 when no enabled org-supply authorization links the outbound channel and the org.
        outBill.set("saleorgchannelid", InChannelHelper.getsellOrgChannelId(outChannelId, orgId));
        // The direction is 1 or 2, depending on whether OutChannelHelper reports the default bill
        // type as in-way.
        outBill.set("outdirection", OutChannelHelper.getInWay(billTypeId) ? "1" : "2");
        outBill.set("currencyid", OutChannelHelper.getCurrencyID(outChannelId));
        outBill.set("outdate", new Date());
        outBill.set("billstatus", "A");
        // The warehouse is fetched once and used for every line.
        Long warehouseId = OutChannelHelper.getWareHouseID(outChannelId);
        DynamicObjectCollection billEntry = outBill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : saleOrderEntries) {
            //分录未出库数量，按交货明细依次分配
            BigDecimal unOutQty = entry.getBigDecimal("qty").subtract(getOutQty(entry.getPkValue()));
            for (DynamicObject subEntry : entry.getDynamicObjectCollection("subentryentity")) {
                // Unselected details are skipped before allocation, so they take none of the
                // remainder.
                if (!saleOrderSubEntries.contains(subEntry)) {
                    continue;
                }
                // Clamped at zero, so an over-shipped entry with a negative remainder gives 0
                // rather than a negative line.
                BigDecimal qty = unOutQty.min(subEntry.getBigDecimal("sub_qty")).max(BigDecimal.ZERO);
                unOutQty = unOutQty.subtract(qty);
                // Zero-quantity details produce no line. This includes every detail reached after
                // the remainder runs out.
                if (qty.signum() == 0) {
                    continue;
                }
                long itemId = entry.getLong("itemid_id");
                Long materialId = entry.getLong("materialid_id");
                Long unitId = entry.getLong("unitid_id");
                Long baseUnitId = InChannelHelper.getBaseunitId(itemId);
                Long assistUnitId = InChannelHelper.getAssistUnit(itemId);
                Long serialUnitId = InChannelHelper.getSerialUnit(itemId);
                // Converted from the order unit to the item's base unit, and the auxiliary and
                // serial quantities below are derived from this base quantity. calculateDestQty
                // returns null when the target unit is 0, so an item with no assist unit, or with
                // serials disabled, gets a null auxquantity or snquantity.
                BigDecimal baseQty = InChannelHelper.calculateDestQty(qty, materialId, unitId, baseUnitId);
                DynamicObject line = billEntry.addNew();
                line.set("itemid", itemId);
                line.set("materielid", materialId);
                line.set("auxptyid", entry.getLong("auxptyid_id"));
                line.set("unitid", unitId);
                // sendqty records the allocated maximum, and quantity starts equal to it;
                // confirmOutStockOperation later rejects any quantity above sendqty.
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
                // A location is set only when the warehouse tracks locations; otherwise
                // stockaddrid is left unset.
                if (InChannelHelper.whetherEnableWarehouseLocation(warehouseId)) {
                    line.set("stockaddrid", InChannelHelper.getDefaultLocationId(warehouseId));
                }
                // The sale order is both the source bill and the main bill, so both field groups
                // get identical values.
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
     * 确认出库：校验出库数量（大于0且不超过可出库数量），保存、提交并审核渠道出库单
     */
    public static void confirmOutStockOperation(DynamicObject outBill) {
        // A null bill or an empty billentry is rejected before any operation runs.
        if (outBill == null || outBill.getDynamicObjectCollection("billentry").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有可出库的订单分录。", "BotpHelper_2", "occ-ocbmall-business"));
        }
        DynamicObjectCollection billEntry = outBill.getDynamicObjectCollection("billentry");
        for (int i = 0; i < billEntry.size(); i++) {
            BigDecimal qty = billEntry.get(i).getBigDecimal("quantity");
            BigDecimal sendQty = billEntry.get(i).getBigDecimal("sendqty");
            // Each line must satisfy 0 < quantity ≤ sendqty. The message numbers rows from 1 and
            // prints sendqty without trailing zeros, so 5.00 shows as 5.
            if (qty.signum() <= 0 || qty.compareTo(sendQty) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行出库数量须大于0且不超过可出库数量%2$s。", "BotpHelper_3", "occ-ocbmall-business"),
                        i + 1, sendQty.stripTrailingZeros().toPlainString()));
            }
        }
        // The operations run in this fixed order on the same object. The first failure throws with
        // its error text, and operations that already completed are not undone here.
        for (String operation : new String[] { "save", "submit", "audit" }) {
            OperationResult result = OperationServiceHelper.executeOperate(operation, "ococic_channeloutbill", new DynamicObject[] { outBill }, OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(OperationResultUtil.getErrorInfoMsg(result));
            }
        }
    }

    /**
     * 销售订单分录已出库（已审核渠道出库单）的数量
     */
    private static BigDecimal getOutQty(Object saleOrderEntryId) {
        // Counts only outbound lines whose source entry is this order entry and whose bill is
        // audited (status C), so draft and submitted bills are not deducted.
        QFilter filter = new QFilter("billentry.srcbillentryid", "=", saleOrderEntryId).and("billstatus", "=", "C");
        // Adds up the matching line quantities; 0 when nothing matches.
        return QueryServiceHelper.query("ococic_channeloutbill", "billentry.quantity", filter.toArray()).stream()
                .map(r -> r.getBigDecimal("billentry.quantity")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
