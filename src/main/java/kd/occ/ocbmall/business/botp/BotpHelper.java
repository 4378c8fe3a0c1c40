package kd.occ.ocbmall.business.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
        DynamicObject deliveryRecord = BusinessDataServiceHelper.loadSingle(deliveryBillId, "ocbsoc_delivery_record");
        if (deliveryRecord == null) {
            return String.format(ResManager.loadKDString("发货记录%s不存在。", "BotpHelper_0", "occ-ocbmall-business"), deliveryBillId);
        }
        Map<String, DynamicObject> detailMap = deliveryRecord.getDynamicObjectCollection("deliverydetail").stream()
                .collect(Collectors.toMap(r -> r.getString("id"), Function.identity()));
        DynamicObject inBill = BusinessDataServiceHelper.newDynamicObject("ococic_channelinbill");
        inBill.set("billstatus", "A");
        inBill.set("bizdate", new Date());
        inBill.set("inchannelid", signRows.get(0).getLong("orderchannelid"));
        inBill.set("srcbillid", deliveryRecord.getPkValue());
        inBill.set("srcbillnumber", deliveryRecord.getString("billno"));
        DynamicObjectCollection goodsList = inBill.getDynamicObjectCollection("goodslist");
        for (DynamicObject signRow : signRows) {
            DynamicObject detail = detailMap.get(signRow.getString("deliveryentryid"));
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
            goods.set("baseqty", signQty.multiply(detail.getBigDecimal("deliverbaseqty")).divide(deliverQty, 10, RoundingMode.HALF_UP));
            goods.set("warehouseid", signRow.getLong("warehouseid"));
            goods.set("locationid", signRow.getLong("locationid"));
            goods.set("srcbillentryid", detail.getPkValue());
            List<String> snEntryIds = StringUtil.toList(signRow.getString("snentryids"));
            for (DynamicObject sn : detail.getDynamicObjectCollection("subentryentity")) {
                if (snEntryIds.contains(sn.getString("id"))) {
                    goods.getDynamicObjectCollection("subentryentity").addNew().set("serialid", sn.getLong("ocicserialid"));
                }
            }
            // 反写签收数量、拒收数量
            detail.set("signqty", detail.getBigDecimal("signqty").add(signQty));
            detail.set("refuseqty", detail.getBigDecimal("refuseqty").add(signRow.getBigDecimal("refuseqty")));
            if (detail.getBigDecimal("signqty").add(detail.getBigDecimal("refuseqty")).compareTo(deliverQty) >= 0) {
                detail.set("entryclosestatus", "B");
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { inBill, deliveryRecord });
        return "";
    }
}
