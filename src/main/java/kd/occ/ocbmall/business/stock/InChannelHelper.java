/*
 * Answers small lookup questions for channel stock bills, each with its own query. These cover
 * channel functions and authorizations, currency and sale org, item units, serial and lot
 * settings, warehouses, locations, bill types and defaults. Most single-value lookups go through
 * getLong or getDefaultId, which give 0 instead of null when no row matches. The list lookups
 * return ids for use as selection ranges, and unit conversion is handed to UnitConvertHelper, with
 * a missing target unit giving null.
 */
package kd.occ.ocbmall.business.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * 渠道出入库、库存上报的公共取数（渠道、单据类型、商品单位、仓库货位、批号）
 * 返回的 id 为 0 表示没有
 */
public class InChannelHelper {

    /**
     * 渠道是否有仓储职能
     */
    public static boolean inChannelStockFuncCheck(Long channelId) {
        // Loads the whole channel to read its function entries; an unknown id counts as having no
        // storage function.
        DynamicObject channel = BusinessDataServiceHelper.loadSingle(channelId, "ocdbd_channel");
        if (channel == null) {
            return false;
        }
        for (DynamicObject function : channel.getDynamicObjectCollection("channelfunctions")) {
            // Storage is recognized by comparing the function's base-data id with the preset
            // storage function id.
            if (function.getLong("fbasedataid_id") == SystemPresetChannelFuction.STORAGE.toLong()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 渠道的销售组织
     */
    public static Long getSaleOrg(Long channelId) {
        return getLong("ocdbd_channel", channelId, "saleorg");
    }

    /**
     * 渠道在该销售组织下的组织供货渠道（组织供货的授权关系中的供货渠道）
     */
    public static long getsellOrgChannelId(long channelId, long saleOrgId) {
        // Matches the enabled authorization under which this channel orders from the sale org with
        // org supply; 0 when none exists.
        QFilter filter = new QFilter("orderchannel", "=", channelId);
        filter.and("saleorg", "=", saleOrgId);
        filter.and("supplyrelation", "=", ChannelSupplyRelation.SUPPLY_ORG.getValue());
        filter.and("enable", "=", Checked.YES.toString());
        DynamicObject auth = QueryServiceHelper.queryOne("ocdbd_channel_authorize", "salechannel", filter.toArray());
        return auth == null ? 0L : auth.getLong("salechannel");
    }

    /**
     * 渠道入库单的默认单据类型
     */
    public static Long getDefaultBillTypeId() {
        // The default bill type for the inbound bill form; 0 when none is marked default.
        QFilter filter = new QFilter("billformid", "=", "ococic_channelinbill");
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "id", filter.toArray());
        return billType == null ? 0L : billType.getLong("id");
    }

    /**
     * 渠道本位币
     */
    public static Long getCurrencyID(Long channelId) {
        return getLong("ocdbd_channel", channelId, "currency");
    }

    /**
     * 当前用户可作为入库渠道的渠道：用户的渠道中有仓储职能的
     */
    public static List<Long> getInChannelFilterRage() {
        List<Long> ids = new ArrayList<>();
        // Each of the user's channels is loaded and checked in turn, and the user's order is kept.
        for (Long channelId : UserInfoHelper.getUserSetChannelIds()) {
            if (inChannelStockFuncCheck(channelId)) {
                ids.add(channelId);
            }
        }
        return ids;
    }

    /**
     * 入库渠道授权的供货渠道
     */
    public static List<Long> getSupplyChannelFilterIds(long inChannelId) {
        return getAuthorizeIds(inChannelId, "salechannel");
    }

    /**
     * 入库渠道授权的销售组织
     */
    public static List<Long> getSaleOrgFilterIds(long inChannelId) {
        return getAuthorizeIds(inChannelId, "saleorg");
    }

    /**
     * 商品的物料
     */
    public static Long getMaterialId(Long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "material");
    }

    public static long getMaterial(long itemId) {
        // Unboxes the Long from getMaterialId, which is 0 rather than null for an unknown item.
        return getMaterialId(itemId);
    }

    /**
     * 分录可选的计量单位：商品单位组内的单位，以及物料多计量单位中的单位
     */
    public static List<Long> getUnitFilterRange(Long unitGroupId, Long itemId, Long materialId) {
        List<Long> ids = new ArrayList<>();
        // The group's units come first, followed by the material's multi-measure units not already
        // listed, so the result holds no duplicates.
        for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id", new QFilter("group", "=", unitGroupId).toArray())) {
            ids.add(unit.getLong("id"));
        }
        for (DynamicObject unit : QueryServiceHelper.query("bd_multimeasureunit", "unit", new QFilter("material", "=", materialId).toArray())) {
            if (!ids.contains(unit.getLong("unit"))) {
                ids.add(unit.getLong("unit"));
            }
        }
        return ids;
    }

    /**
     * 商品库存单位的计量单位组
     */
    public static Long getItemUnitGroupId(long itemId) {
        // Two lookups in a row: the item's stock unit, then that unit's group.
        return getLong("bd_measureunits", getStockUnit(itemId), "group");
    }

    /**
     * 该单据（表单）可用的单据类型
     */
    public static List<Long> filterBillTypeByBillFormId(String billFormId) {
        QFilter filter = new QFilter("billformid", "=", billFormId);
        // Only enabled bill types are returned.
        filter.and("enable", "=", Checked.YES.toString());
        return getIds("bos_billtype", filter);
    }

    /**
     * 渠道的仓库
     */
    public static List<Long> getWareHouseFilter(long channelId) {
        QFilter filter = new QFilter("ownerchannelid", "=", channelId);
        filter.and("enable", "=", Checked.YES.toString());
        return getIds("ococic_warehouse", filter);
    }

    /**
     * 仓库的货位
     */
    public static List<Long> getLocationIdFilter(Long warehouseId) {
        QFilter filter = new QFilter("warehouseid", "=", warehouseId);
        filter.and("enable", "=", Checked.YES.toString());
        return getIds("ococic_location", filter);
    }

    /**
     * 商品是否启用批号
     */
    public static boolean whetherEnableLot(long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "enablelot", new QFilter("id", "=", itemId).toArray());
        // An unknown item counts as having lots disabled.
        return item != null && item.getBoolean("enablelot");
    }

    /**
     * 批号的生产日期和到期日（ococic_lotdate.productdate、ococic_lotdate.expiredate）
     */
    public static DynamicObject getLotDateCollection(long lotId) {
        return QueryServiceHelper.queryOne("ococic_lot", "ococic_lotdate.productdate,ococic_lotdate.expiredate", new QFilter("id", "=", lotId).toArray());
    }

    /**
     * 商品的基本单位
     */
    public static Long getBaseunitId(long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "baseunit");
    }

    /**
     * 商品的辅助单位
     */
    public static Long getAssistUnit(long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "assistunit");
    }

    /**
     * 商品的序列号单位，未启用序列号时为 0
     */
    public static Long getSerialUnit(long itemId) {
        // 0 when serials are disabled, even if a serial unit is set, and calculateDestQty turns
        // that 0 into a null quantity.
        return whetherEnableSEQ(itemId) ? getSerialValue(itemId) : 0L;
    }

    /**
     * 商品设置的序列号单位
     */
    public static Long getSerialValue(long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "serialunit");
    }

    /**
     * 商品是否启用序列号
     */
    public static boolean whetherEnableSEQ(long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "enableserial", new QFilter("id", "=", itemId).toArray());
        return item != null && item.getBoolean("enableserial");
    }

    /**
     * 单位换算，目标单位为空时返回 null
     */
    public static BigDecimal calculateDestQty(BigDecimal qty, Long materialId, Long srcUnitId, Long destUnitId) {
        // A null or 0 target unit returns null without converting, so the field that receives the
        // result is left empty; the source unit is not checked.
        if (destUnitId == null || destUnitId == 0L) {
            return null;
        }
        return UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId, destUnitId);
    }

    /**
     * 默认库存类型
     */
    public static Long getStockType() {
        return getDefaultId("bd_invtype");
    }

    /**
     * 默认（可用）库存状态
     */
    public static Long getStockStatus() {
        return getDefaultId("bd_invstatus");
    }

    /**
     * 商品的库存单位
     */
    public static Long getStockUnit(Long itemId) {
        return getLong("ocdbd_iteminfo", itemId, "stockunit");
    }

    /**
     * 商品的基本单位（出入库用）
     */
    public static Long getStockBaseUnit(Long itemId) {
        return getBaseunitId(itemId);
    }

    /**
     * 渠道的默认仓库
     */
    public static Long getDefaultWareHouseIdByChannelId(Long channelId) {
        QFilter filter = new QFilter("ownerchannelid", "=", channelId);
        filter.and("enable", "=", Checked.YES.toString());
        filter.and("isdefault", "=", Boolean.TRUE);
        // 0 when the channel has no enabled default warehouse.
        DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse", "id", filter.toArray());
        return warehouse == null ? 0L : warehouse.getLong("id");
    }

    /**
     * 仓库是否启用货位
     */
    public static boolean whetherEnableWarehouseLocation(Long warehouseId) {
        DynamicObject warehouse = QueryServiceHelper.queryOne("ococic_warehouse", "enablelocation", new QFilter("id", "=", warehouseId).toArray());
        return warehouse != null && warehouse.getBoolean("enablelocation");
    }

    /**
     * 仓库的默认货位
     */
    public static Long getDefaultLocationId(Long warehouseId) {
        DynamicObject[] locations = CustomerHelper.getDefaultLocation(Collections.singletonList(String.valueOf(warehouseId)));
        // The warehouse id is passed as a string and the first default location returned is used;
        // 0 when none comes back.
        return locations.length == 0 ? 0L : locations[0].getLong("id");
    }

    public static String getItemName(Long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "name", new QFilter("id", "=", itemId).toArray());
        // Gives null rather than 0 for a missing item, unlike the id lookups.
        return item == null ? null : item.getString("name");
    }

    public static String getItemModel(Long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne("ocdbd_iteminfo", "modelnum", new QFilter("id", "=", itemId).toArray());
        return item == null ? null : item.getString("modelnum");
    }

    /**
     * 单据类型是否为在途入库（序列号取在途状态）
     */
    public static boolean getInWay(Long billTypeId) {
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "inway", new QFilter("id", "=", billTypeId).toArray());
        // Only the value 1 counts as in-way, and a missing bill type does not count.
        return billType != null && "1".equals(billType.getString("inway"));
    }

    /**
     * 入库渠道默认的供货渠道（授权关系中设为默认的）
     */
    public static Long preSetSupplyChannelId(Long inChannelId) {
        // Takes the inbound channel's enabled default authorization whatever its supply relation;
        // 0 when there is none.
        QFilter filter = new QFilter("orderchannel", "=", inChannelId);
        filter.and("enable", "=", Checked.YES.toString());
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject auth = QueryServiceHelper.queryOne("ocdbd_channel_authorize", "salechannel", filter.toArray());
        return auth == null ? 0L : auth.getLong("salechannel");
    }

    /**
     * 商品可用的批号
     */
    public static List<Long> filterLotIdByItemId(Long itemId, QFilter auxptyFilter) {
        QFilter filter = new QFilter("itemid", "=", itemId);
        filter.and("enable", "=", Checked.YES.toString());
        // The optional auxiliary-property filter narrows the lots further; null keeps all of the
        // item's enabled lots.
        if (auxptyFilter != null) {
            filter.and(auxptyFilter);
        }
        return getIds("ococic_lot", filter);
    }

    private static Long getLong(String entity, Long id, String field) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", id).toArray());
        // Gives 0 rather than null when no row matches, so callers can unbox the result safely.
        return row == null ? 0L : row.getLong(field);
    }

    private static Long getDefaultId(String entity) {
        // Enabled and marked default. Unlike getDefaultId in OrderHelper, no audit status is
        // required.
        QFilter filter = new QFilter("enable", "=", Checked.YES.toString());
        filter.and("isdefault", "=", Boolean.TRUE);
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        return row == null ? 0L : row.getLong("id");
    }

    private static List<Long> getAuthorizeIds(long orderChannelId, String field) {
        QFilter filter = new QFilter("orderchannel", "=", orderChannelId);
        filter.and("enable", "=", Checked.YES.toString());
        List<Long> ids = new ArrayList<>();
        for (DynamicObject auth : QueryServiceHelper.query("ocdbd_channel_authorize", field, filter.toArray())) {
            // Keeps distinct values in query order, so a supplier named in several authorizations
            // appears once.
            if (!ids.contains(auth.getLong(field))) {
                ids.add(auth.getLong(field));
            }
        }
        return ids;
    }

    private static List<Long> getIds(String entity, QFilter filter) {
        List<Long> ids = new ArrayList<>();
        // Collects every matching id; an empty list when none match.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
