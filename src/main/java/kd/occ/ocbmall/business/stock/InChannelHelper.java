package kd.occ.ocbmall.business.stock;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;

/**
 * 渠道库存单据（入库、出库、库存上报）公共方法：渠道、商品、仓库库位、批号、库存状态类型、单位换算
 */
public class InChannelHelper {

    /**
     * 渠道是否可管理库存：已启用且渠道职能含仓储
     */
    public static boolean inChannelStockFuncCheck(Long channelId) {
        QFilter filter = new QFilter("id", "=", channelId).and("enable", "=", "1")
                .and("channelfunctions.fbasedataid.id", "=", SystemPresetChannelFuction.STORAGE.toLong());
        return QueryServiceHelper.exists("ocdbd_channel", filter.toArray());
    }

    /**
     * 渠道的销售组织，没有时为0
     */
    public static Long getSaleOrg(Long channelId) {
        return getLong("ocdbd_channel", channelId, "saleorg");
    }

    /**
     * 销售组织渠道：渠道向该销售组织要货（组织供货）的授权里的供货渠道，没有时为0
     */
    public static long getsellOrgChannelId(long channelId, long saleOrgId) {
        QFilter filter = new QFilter("orderchannel", "=", channelId).and("saleorg", "=", saleOrgId)
                .and("supplyrelation", "=", "A").and("enable", "=", "1");
        DynamicObject auth = QueryServiceHelper.queryOne("ocdbd_channel_authorize", "salechannel", filter.toArray());
        return auth == null ? 0L : auth.getLong("salechannel");
    }

    /**
     * 单据的可用单据类型
     */
    public static List<Long> filterBillTypeByBillFormId(String billFormId) {
        QFilter filter = new QFilter("billformid", "=", billFormId).and("enable", "=", "1");
        return ids("bos_billtype", filter);
    }

    /**
     * 仓库下可用的库位
     */
    public static List<Long> getLocationIdFilter(Long warehouseId) {
        return ids("ococic_location", new QFilter("warehouseid", "=", warehouseId).and("enable", "=", "1"));
    }

    /**
     * 商品是否启用批号
     */
    public static boolean whetherEnableLot(long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "enablelot", new QFilter("id", "=", itemId).toArray());
        return item != null && item.getBoolean("enablelot");
    }

    /**
     * 批号的生产日期、失效日期（ococic_lotdate.productdate、ococic_lotdate.expiredate），没有时为null
     */
    public static DynamicObject getLotDateCollection(long lotId) {
        return QueryServiceHelper.queryOne("ococic_lot", "ococic_lotdate.productdate,ococic_lotdate.expiredate", new QFilter("id", "=", lotId).toArray());
    }

    /**
     * 可选批号：商品的启用批号，另加辅助属性条件
     */
    public static List<Long> filterLotIdByItemId(Long itemId, QFilter auxptyFilter) {
        return ids("ococic_lot", new QFilter("itemid", "=", itemId).and("enable", "=", "1").and(auxptyFilter));
    }

    /**
     * 商品的物料，没有时为0
     */
    public static Long getMaterialId(Long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "material");
    }

    /**
     * 商品的基本单位
     */
    public static Long getBaseunitId(long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "baseunit");
    }

    /**
     * 商品的辅助单位，没有时为0
     */
    public static Long getAssistUnit(long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "assistunit");
    }

    /**
     * 商品的序列号单位，未启用序列号时为0
     */
    public static Long getSerialUnit(long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "enableserial,serialunit", new QFilter("id", "=", itemId).toArray());
        return item != null && item.getBoolean("enableserial") ? item.getLong("serialunit") : 0L;
    }

    /**
     * 按物料的单位换算把源单位数量换算为目标单位数量；没有目标单位时为null
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, Long materialId, Long srcUnitId, Long destUnitId) {
        if (destUnitId == null || destUnitId == 0L) {
            return null;
        }
        return UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId, destUnitId);
    }

    /**
     * 默认库存类型，没有时为0
     */
    public static Long getStockType() {
        return defaultId("ococic_stocktype", new QFilter("enable", "=", "1"));
    }

    /**
     * 默认库存状态，没有时为0
     */
    public static Long getStockStatus() {
        return defaultId("ococic_stockstatus", new QFilter("enable", "=", "1"));
    }

    /**
     * 仓库是否启用库位
     */
    public static boolean whetherEnableWarehouseLocation(Long warehouseId) {
        DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse", "enablelocation", new QFilter("id", "=", warehouseId).toArray());
        return warehouse != null && warehouse.getBoolean("enablelocation");
    }

    /**
     * 仓库的默认库位，没有时为0
     */
    public static Long getDefaultLocationId(Long warehouseId) {
        return defaultId("ococic_location", new QFilter("warehouseid", "=", warehouseId).and("enable", "=", "1"));
    }

    static Long defaultId(String entity, QFilter filter) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filter.and("isdefault", "=", "1").toArray());
        return row == null ? 0L : row.getLong("id");
    }

    static List<Long> ids(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    static Long getLong(String entity, Long id, String field) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", id).toArray());
        return row == null ? 0L : row.getLong(field);
    }
}
