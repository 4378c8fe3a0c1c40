/*
 * Query helpers that read channel master data: classes, default warehouses and locations, an org's
 * supply channel, basic channel info and the default delivery address. Each method runs one query
 * with fixed conditions. It then either returns the rows as they come or collects them into a map
 * keyed by an id. When a key repeats, the map builders keep the first row.
 */
package kd.occ.ocbmall.business.channel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.business.b2b.B2BUserHelper;

/**
 * 客户（渠道）信息
 */
public class CustomerHelper {

    /**
     * 渠道的分类
     * @param channelIds 渠道id
     * @param classType 分类类型：A 渠道分类，B 经销商的客户分类（只取当前登录渠道设置的）
     * @return 渠道id -> 分类行（channelclassentity.channelclass、channelclassentity.channelclass.name），没有分类的渠道不在其中
     */
    public static Map<Long, DynamicObject> getChannelClassByChannelIds(List<Long> channelIds, String classType) {
        QFilter filter = new QFilter("id", "in", channelIds);
        // Only class entries of the requested type match. For type B they must also belong to the
        // channel the user is logged in as.
        filter.and("channelclassentity.channelclass.classstype", "=", classType);
        if ("B".equals(classType)) {
            filter.and("channelclassentity.channelclass.salechannel", "=", B2BUserHelper.getLoginChannelId());
        }
        String selectField = String.join(",", "id", "channelclassentity.channelclass", "channelclassentity.channelclass.name");
        DynamicObjectCollection channelClass = QueryServiceHelper.query("ocdbd_channel", selectField, filter.toArray());
        // The query returns one row per matching class entry, so a channel with two classes of
        // this type yields two rows. The merge function keeps the first and drops the second.
        return channelClass.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (r1, r2) -> r1));
    }

    /**
     * 渠道的默认仓库（可用、已审核、默认的渠道仓库）
     * @param orderChannelIds 渠道id
     * @return 渠道id -> 默认仓库（ococic_warehouse：id、name、enablelocation）
     */
    public static Map<String, DynamicObject> getDefaultWarehouseMap(List<String> orderChannelIds) {
        QFilter filter = new QFilter("ownerchannelid", "in", orderChannelIds);
        filter.and("isdefault", "=", "1").and("enable", "=", "1").and("status", "=", "C");
        DynamicObject[] warehouses = BusinessDataServiceHelper.load("ococic_warehouse", "id,name,enablelocation,ownerchannelid", filter.toArray());
        // Keys are the owner channel id as a string. If a channel has more than one default
        // warehouse, the first one loaded wins.
        return Arrays.stream(warehouses).collect(Collectors.toMap(k -> k.getString("ownerchannelid"), v -> v, (r1, r2) -> r1));
    }

    /**
     * 仓库的默认仓位
     * @param warehouseIds 仓库id
     * @return 仓库id -> 默认仓位（ococic_location）
     */
    public static Map<String, DynamicObject> getDefaultLocationMap(List<String> warehouseIds) {
        // Locations are keyed by their warehouse id as a string, keeping the first default
        // location for each warehouse.
        return Arrays.stream(getDefaultLocation(warehouseIds)).collect(Collectors.toMap(k -> k.getString("warehouseid"), v -> v, (r1, r2) -> r1));
    }

    /**
     * 仓库的默认仓位（可用、默认的仓位）
     */
    public static DynamicObject[] getDefaultLocation(List<String> warehouseIds) {
        QFilter filter = new QFilter("warehouseid", "in", warehouseIds).and("isdefault", "=", "1").and("enable", "=", "1");
        return BusinessDataServiceHelper.load("ococic_location", "id,name,warehouseid", filter.toArray());
    }

    /**
     * 销售组织对应的组织渠道（组织供货授权里的供货渠道）
     * @return 行的 id 为渠道id；没有时为null
     */
    public static DynamicObject getOrgChannelByOrgId(long orgId) {
        // Only enabled authorizations of this org with supply relation A count. The sale channel
        // is aliased to id, and queryOne yields at most one row.
        QFilter filter = new QFilter("saleorg", "=", orgId).and("supplyrelation", "=", "A").and("enable", "=", "1");
        return QueryServiceHelper.queryOne("ocdbd_channel_authorize", "salechannel as id", filter.toArray());
    }

    /**
     * 渠道信息（销售组织、币别为 id）：默认收货渠道（orderchannel，即渠道本身）、默认单据类型、订单控制方式、所属法律实体与子公司
     */
    public static DynamicObject getCustomerInfoById(long channelId) {
        // The channel id is selected a second time under the alias orderchannel, so callers can
        // read the ordering channel as the channel itself.
        String selectField = String.join(",", "id", "name", "saleorg", "id as orderchannel", "orderbilltype", "ordercontroltype", "currency",
                "legalchannel", "companychannel", "channelproperty", "paytype");
        return QueryServiceHelper.queryOne("ocdbd_channel", selectField, new QFilter("id", "=", channelId).toArray());
    }

    /**
     * 渠道的默认收货地址（已审核，默认的优先）
     */
    public static DynamicObject getDefaultDeliveryAddressByChannelId(long channelId) {
        QFilter filter = new QFilter("orderchannel", "=", channelId).and("status", "=", "C");
        // Sorting by isdefault descending and taking one row gives the default address if there is
        // one, otherwise some other approved address. With no approved address the result is null.
        DynamicObjectCollection addresses = QueryServiceHelper.query("ocdbd_deliveryaddress", "id,name", filter.toArray(), "isdefault desc", 1);
        return addresses.isEmpty() ? null : addresses.get(0);
    }
}
