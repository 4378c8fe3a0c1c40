package kd.occ.ocbmall.business.order;

import kd.occ.ocepfp.core.form.event.DataChangeEvent;

/**
 * 要货订单计算：数量、价格、税额、折扣、收款抵扣与合计
 */
public interface DemandOrderAlgorithm {

    /**
     * 数量已设置后重算行金额
     */
    void calByQty(int row);

    /**
     * 按变化的字段（下单数量、单价、含税单价、折扣、促销优惠等）重算行
     */
    void calByEntryChange(String fieldKey, int row);

    /**
     * 价格、税率变化后重算行金额
     */
    void calByPriceAndTax(int row);

    /**
     * 由下单数量计算批准数量、基本数量和辅助数量
     */
    void calQtysByReqQty(int row);

    /**
     * 重算收款抵扣行的抵扣金额及订单的已抵扣、未抵扣金额
     */
    void calRecentryEntity();

    /**
     * 字段变化后的重算
     */
    void calByChange(DataChangeEvent event);

    /**
     * 标准价及行金额
     */
    void calStandardPriceAndAmount(int row);

    /**
     * 表头合计
     */
    void calTotalFields();

    /**
     * 单价折扣、收款抵扣优惠变化后重算行金额
     */
    void calByPriceDiscount(int row);
}
