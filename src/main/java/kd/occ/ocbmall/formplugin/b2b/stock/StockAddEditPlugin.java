/*
 * Drives the add/edit form of a channel stock-in bill. On a new bill it presets the header from
 * the logged-in customer's channel. Before each lookup list opens, it narrows the list to records
 * that fit the chosen in-channel, supplier, warehouse or item. When a field changes, it fills in
 * dependent defaults or clears values that no longer fit. Header changes (bill type, in-channel,
 * supplier, supply channel, sales org) rewrite or delete the goodslist rows, an item change
 * refills one row, and a quantity or unit change recomputes that row's base, assist and serial
 * quantities. Bill type and supplier changes ask for confirmation in a Yes/No box, and the
 * clearing runs later in onMessageCallBack under the matching action key.
 */
package kd.occ.ocbmall.formplugin.b2b.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.Checked;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbmall.business.channel.CustomerHelper;
import kd.occ.ocbmall.business.channelauthorize.ChannelAuthHelper;
import kd.occ.ocbmall.business.stock.InChannelHelper;
import kd.occ.ocbmall.business.stock.InChannelProcessor;
import kd.occ.ocepfp.common.constant.Enums;
import kd.occ.ocepfp.common.entity.CallBackArgu;
import kd.occ.ocepfp.common.entity.MessageBoxType;
import kd.occ.ocepfp.common.entity.SelectedRow;
import kd.occ.ocepfp.common.enums.SnStatusEnum;
import kd.occ.ocepfp.common.util.CollectionUtil;
import kd.occ.ocepfp.common.util.DateUtil;
import kd.occ.ocepfp.core.form.event.DataChangeEvent;
import kd.occ.ocepfp.core.form.event.LoadDataEvent;
import kd.occ.ocepfp.core.form.event.MessageCallBackEvent;
import kd.occ.ocepfp.core.form.event.SelectDataEvent;
import kd.occ.ocepfp.core.form.event.SelectionEvent;
import kd.occ.ocepfp.core.form.event.ToolbarClickEvent;
import kd.occ.ocepfp.core.form.plugin.ExtBillViewPlugin;
import kd.occ.ocepfp.core.form.view.base.BillFormData;
import kd.occ.ocepfp.core.servicehelper.userinfo.UserInfoHelper;

/**
 * The form framework calls the overridden hooks: data load, lookup query, data change, message
 * callback, toolbar click and after-operation. The private helpers below only read and write the
 * bill data and view of the current form, and most master-data lookups go through InChannelHelper.
 */
public class StockAddEditPlugin extends ExtBillViewPlugin {
    /**
     * Entry key read only by afterOperation; every other method spells the same key out as the
     * literal "goodslist".
     */
    private static final String entryId = "goodslist";  //分录
    /**
     * Ceiling for converted quantities in afterQtyChange, with 12 integer digits and 9 decimals. A
     * base, assist or serial quantity above it shows a message and stops the method, so only the
     * fields written before that point keep their new values.
     */
    private BigDecimal MAX_QTY = new BigDecimal("999999999999.999999999");
    /**
     * Bill type ids for which the supplier lookup keeps only records with the SUPPLY_ORG supply
     * relation. Any other bill type, including none, gets SUPPLY_CHANNEL.
     */
    private static final Set<Long> BILLTYPE_ORG =
            new HashSet<>(Arrays.asList(
                    1028239231052488704L,
                    1052867209870858240L,
                    1052867451555168256L
            ));
    /**
     * Bill type ids excluded from the billtypeid lookup by a "not in" filter. This applies on top
     * of the restriction to bill types registered for the ococic_channelinbill form.
     */
    private static final Set<Long> B2B_BILLTYPE_REMOVE =
            new HashSet<>(Arrays.asList(
                    1028239444710425600L,
                    1028239621634465792L,
                    1028239955937271808L,
                    1028240207780061184L
            ));

    /**
     * Runs when the form loads its data object. An id of 0 means an unsaved bill, which gets
     * defaults. A saved bill only gets its row location editability restored. Both paths end by
     * locking the header bill type (saved bills only) and re-applying the row-level owner, keeper,
     * lot and read-only settings.
     */
    @Override
    public DynamicObject onDataLoad(LoadDataEvent event) {
        DynamicObject data = super.onDataLoad(event);
        Date currentDate = new Date();
        // A new bill starts with status "A", the same value afterOperation treats as the editable
        // state.
        if (data.getLong("id") == 0) {
            getBillData().updateValue("billstatus", "A");
            //按照用户设置的用户渠道设置渠道
            DynamicObject loginCustomer = UserInfoHelper.getLoginCustomerEntityNoCache();
            // Without a login customer, no channel-based defaults can be derived, so only a
            // message is shown and the in-stock time is set. The load still finishes normally.
            if (loginCustomer != null) {
                Long presetInChannelId = loginCustomer.getLong("channel");
                // If the channel fails the stock-function check, the in-channel, org and
                // sellorgchannel are not preset. The in-stock time, bill type, intype and currency
                // below are still written.
                if (InChannelHelper.inChannelStockFuncCheck(presetInChannelId)) {
                    getBillData().updateValue("inchannelid", presetInChannelId);
                    //设置销售组织
                    Long SaleOrgID = InChannelHelper.getSaleOrg(presetInChannelId);
                    // Helpers return 0 when nothing is found. Only a positive id is written, so
                    // orgid keeps its loaded value otherwise.
                    if (SaleOrgID.compareTo(Long.valueOf(0)) > 0) {
                        getBillData().updateValue("orgid", SaleOrgID);
                    }
                    // Looked up with the sales org found above, even when that was 0. Only a
                    // positive result is written.
                    long sellOrgChannelId = InChannelHelper.getsellOrgChannelId(presetInChannelId, SaleOrgID);
                    if (sellOrgChannelId > 0) {
                        getBillData().updateValue("sellorgchannel", sellOrgChannelId);
                    }
                }
                //设置入库渠道结束
                data.set("instocktime", currentDate);
                //设置单据分类
                if (InChannelHelper.getDefaultBillTypeId().compareTo(Long.valueOf(0)) > 0) {
                    // setInWay derives inway from this same bill type id, so the two stay
                    // consistent on a new bill.
                    Long id = InChannelHelper.getDefaultBillTypeId();
                    if (id.compareTo(Long.valueOf(0)) > 0) {
                        getBillData().updateValue("billtypeid", id);
                        setInWay(id);
                    }
                }
                // Every new bill with a login customer gets intype "1". Nothing in this plugin
                // changes it afterwards.
                data.set("intype", "1");
                //渠道结算币别取渠道本位币
                if (InChannelHelper.getCurrencyID(presetInChannelId).compareTo(Long.valueOf(0)) > 0) {
                    // The settlement currency defaults to the channel's own currency, and only
                    // when the helper finds a positive id.
                    Long currency_id = InChannelHelper.getCurrencyID(presetInChannelId);
                    getBillData().updateValue("settlecurrencyid", currency_id);
                }
            } else {
                // The message does not block the form. The bill opens without in-channel defaults,
                // and the user can pick the channel manually.
                view.showMessage(ResManager.loadKDString("未设置用户渠道，请先设置用户渠道", "StockAddEditPlugin_0", "occ-ocbmall-formplugin", new Object[0]));
                data.set("instocktime", currentDate);
            }
        } else {
            //仓库未启用货位时，禁用分录货位
            DynamicObjectCollection entryRows = data.getDynamicObjectCollection("goodsList");
            // Saved bills: each row's location is locked when its warehouse has location
            // management switched off. This assumes every saved row carries a warehouse.
            int rowSize = entryRows.size();
            for (int i = 0; i < rowSize; i++) {
                DynamicObject warehouse = entryRows.get(i).getDynamicObject("warehouseid");
                if (!whetherEnableLocationByWarehouseId(warehouse.getLong("id"))) {
                    this.view.disable("locationid", true, i);
                }
            }
        }
        // Runs for new and saved bills alike. setBillHeadUnEditable itself only acts when the id
        // is positive.
        setBillHeadUnEditable();
        //设置分录整单的控制
        setEntityValueAfterLoad();
        // The same data object, with in-stock time and intype possibly set directly on it, is
        // returned to the framework.
        return data;
    }

    /**
     * @description 设置分录显示内容
     * @params []
     * @return void
     */
    private void setEntityValueAfterLoad() {
        // For each goodslist row, in order: copy owner and keeper from the header in-channel, set
        // lot editability from the item, then lock the derived fields. On a new bill there are no
        // rows, so nothing happens.
        DynamicObjectCollection rowCollection = getBillData().getEntryRowData("goodslist");
        for (int i = 0; i < rowCollection.size(); i++) {
            //根据入库渠道设置默认货主和保管者
            setOwnerAndKeeper(i);
            // Only acts while the bill status equals Status.SAVED. In other statuses the lot
            // fields keep whatever editability afterOperation set.
            setLotDisableStatusByItem(i);
            setEntryElementUnEdit(i);
        }
    }
    /**
     * @description 设置分录行批号禁用状态, 根据是否启用批号设置
     * @params [rowIndex]
     * @return void
     */
    private void setLotDisableStatusByItem(int rowIndex) {
        // Enables lot id and lot number on the row only when the item has lot management, and
        // disables them otherwise.
        DynamicObject itemObj = (DynamicObject) getBillData().getEntryRowData("goodslist", rowIndex, "itemid");
        // Returns early for an empty row item, or whenever the bill status is not Status.SAVED, so
        // submitted or audited bills are never re-enabled here.
        if (itemObj == null || itemObj.getPkValue() == null || !Status.SAVED.toString().equals(getBillData().getString("billstatus"))) {
            return;
        }
        boolean isEnableLot = InChannelHelper.whetherEnableLot(itemObj.getLong("id"));
        this.view.disable("lotnumberid", !isEnableLot, rowIndex);
        this.view.disable("lotnumber", !isEnableLot, rowIndex);
    }

    /**
     * @description 设置能联动的可编辑的分录控件非编辑
     * @params [rowIndex]
     * @return void
     */
    private void setEntryElementUnEdit(int rowIndex) {
        // These fields are either written by the plugin (item name, model, dates from the lot,
        // base and assist quantity and unit) or not meant to be typed on this form. Locking them
        // keeps the user from overwriting derived values.
        this.view.disable("itemname", true, rowIndex);
        this.view.disable("modelnum", true, rowIndex);
        this.view.disable("producedate", true, rowIndex);
        this.view.disable("expirydate", true, rowIndex);
        this.view.disable("baseqty", true, rowIndex);
        this.view.disable("assistunitid", true, rowIndex);
        this.view.disable("assistqty", true, rowIndex);
        this.view.disable("projectid", true, rowIndex);
    }

    /**
     * @description 已保存的单据不可修改单据类型
     * @params []
     * @return void
     */
    private void setBillHeadUnEditable() {
        // Locks the bill type once the bill has a database id. Changing the bill type clears the
        // sales org, supply channel, supplier and all rows, so it is only allowed before the first
        // save.
        DynamicObject data = getBillData().getDataObject();
        long id = data.getLong("id");
        if (id > 0) {
            this.view.disable("billtypeid", true);
        }
    }

    /**
     * @description 过滤关联字段
     * @params [event]
     * @return void
     */
    @Override
    protected void beforeQueryF7(SelectDataEvent event) {
        // Runs before a lookup (F7) list opens. The event id is the field key, added filters
        // narrow the list, and setPreventDefault(true) cancels the lookup altogether. Several
        // cases need the header in-channel and cancel with a message when it is missing.
        super.beforeQueryF7(event);
        String eventId = event.getId();
        DynamicObject InChannel = getBillData().getDynamicObject("inchannelid");
        //直接按入库渠道过滤
        long inChannel_id = 0l;
        // inChannel_id stays 0 when no in-channel is chosen. Cases that depend on it either check
        // for 0 or pass 0 straight to the helper.
        if (InChannel != null) {
            inChannel_id = InChannel.getLong("id");
        }
        // Row index of the entry row being edited. It is meaningful only for entry fields such as
        // unit, location and lot.
        int currentRow = event.getCurrentRow().getRow();
        switch (eventId) {
            case "inchannelid":
                // In-channels are limited to the helper's allowed range and to channels with
                // inventory control mode "A".
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getInChannelFilterRage());
                event.getQueryFilter().addFilter("invcontrolmode", Enums.SqlCompareOperator.equal, "A");
                break;
            case "supplierid":
                // Supplier, supply channel and sales org lookups all need an in-channel first.
                // Without one, the lookup is cancelled after showing the same message.
                if (inChannel_id == 0) {
                    view.showMessage(ResManager.loadKDString("请先选择入库渠道", "StockAddEditPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // Suppliers must be enabled records whose order channel is the chosen in-channel.
                // The supply relation then depends on the bill type.
                event.getQueryFilter().addQFilter(new QFilter("orderchannel", "=", inChannel_id));
                event.getQueryFilter().addQFilter(new QFilter("enable", "=", Checked.YES.toString()));

                // Read through the "_id" key, which yields the raw id. It is 0 when no bill type
                // is set, which falls to the SUPPLY_CHANNEL branch.
                long billTypeId = getBillData().getLong("billtypeid_id");
                if (BILLTYPE_ORG.contains(billTypeId)) {
                    event.getQueryFilter().addQFilter(new QFilter("supplyrelation", "=", ChannelSupplyRelation.SUPPLY_ORG.getValue()));
                } else {
                    event.getQueryFilter().addQFilter(new QFilter("supplyrelation", "=", ChannelSupplyRelation.SUPPLY_CHANNEL.getValue()));
                }
                break;
            case "supplychannelid":
                if (inChannel_id == 0) {
                    view.showMessage(ResManager.loadKDString("请先选择入库渠道", "StockAddEditPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // Supply channels are the helper's ids for this in-channel, further limited to
                // enabled records.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getSupplyChannelFilterIds(inChannel_id));
                event.getQueryFilter().addQFilter(new QFilter("enable", "=", Checked.YES.toString()));
                break;

            case "saleorgid":
                if (inChannel_id == 0) {
                    view.showMessage(ResManager.loadKDString("请先选择入库渠道", "StockAddEditPlugin_1", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // Sales orgs are the helper's ids for this in-channel, further limited to enabled
                // records.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getSaleOrgFilterIds(inChannel_id));
                event.getQueryFilter().addQFilter(new QFilter("enable", "=", Checked.YES.toString()));
                break;

            case "stockstatusid":
                // Stock statuses and stock types are only filtered by enable = "1". They do not
                // depend on the channel or item.
                QFilter enableFilter = new QFilter("enable", "=", "1");
                event.getQueryFilter().addQFilter(enableFilter);
                break;
            case "stocktypeid":
                QFilter stockTypeEnableFilter = new QFilter("enable", "=", "1");
                event.getQueryFilter().addQFilter(stockTypeEnableFilter);
                break;
            case "unitid":
                //判断是否选择了商品
                if (!whetherItemChoose(currentRow)) {
                    // Without an item on the row (id 0), there is no unit group to filter by. The
                    // unit lookup is cancelled silently, with no message.
                    event.setPreventDefault(true);
                    return;
                }
                Long itemid = getItemIdFromEntryRow(currentRow);
                Long groupId = getItemUnitGroupIdFromEntryRow(currentRow);
                //物料
                Long materialId = InChannelHelper.getMaterialId(itemid);
                // The allowed units come from the item's unit group, the item itself and its
                // material, combined by the helper.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getUnitFilterRange(groupId, itemid, materialId));
                break;
            case "billtypeid":
                // Bill types are first limited to those the helper returns for the
                // ococic_channelinbill form. The removal set is then excluded.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.filterBillTypeByBillFormId("ococic_channelinbill"));
                event.getQueryFilter().addQFilter(new QFilter("id", "not in", B2B_BILLTYPE_REMOVE));
                break;
            case "warehouseid":
                // Warehouses come from the in-channel. With no in-channel, 0 is passed and the
                // helper decides the range.
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getWareHouseFilter(inChannel_id));
                break;
            case "locationid":
                // A location can only be chosen within the row's warehouse. No warehouse means a
                // message and a cancelled lookup.
                DynamicObject warehouse = (DynamicObject) getBillData().getEntryRowData("goodslist", currentRow, "warehouseid");
                if (warehouse == null) {
                    view.showMessage(ResManager.loadKDString("请先选择仓库", "StockAddEditPlugin_2", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                // If the warehouse has no location management, the location cell is locked and the
                // lookup is cancelled. This can happen if the warehouse changed without the lock
                // being reapplied.
                if (!whetherEnableLocationByWarehouseId(warehouse.getLong("id"))) {
                    this.view.disable("locationid", true, currentRow);
                    event.setPreventDefault(true);
                    return;
                }
                Long warehouse_id = warehouse.getLong("id");
                //设置库位显示
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, InChannelHelper.getLocationIdFilter(warehouse_id));
                break;
            case "itemid":
                // Items are restricted by sales org, supply channel and in-channel through
                // getItemFilter.
                List<QFilter> filters = getItemFilter();
                event.getQueryFilter().addQFilters(filters);
                break;
            case "lotnumberid":
                // Lots are restricted to enabled lots of the row's item. An empty row or item
                // yields an empty id list for the "in" filter.
                List<Long> ids = filterLotIdByItemId(currentRow);
                event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, ids);
                break;
            case "serialid":
                // Serial numbers need a selected goodsList row, because the filter copies that
                // row's item, lot, stock place and owner data.
                SelectedRow selectRowsSubmit = event.getCurrentRow("goodsList");
                if (selectRowsSubmit == null) {
                    view.showMessage(ResManager.loadKDString("请先选择分录行数据", "StockAddEditPlugin_3", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                List<Long> snIds = filterSQNIdByItemId(selectRowsSubmit.getRow());
                // With no matching serial record, the lookup is cancelled instead of opening an
                // empty list. On a match, control drops into the default branch, which just
                // breaks.
                if (CollectionUtil.isNotNull(snIds)) {
                    event.getQueryFilter().addFilter("id", Enums.SqlCompareOperator.in, snIds);
                } else {
                    event.setPreventDefault(true);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Reads the three header references through their "_id" keys, which give 0 for empty ones, and
     * asks ItemNSaleControlUtil for the sales-control filters. When the utility returns null, a
     * single id = 0 filter is used, so the caller always receives a non-null list.
     */
    private List<QFilter> getItemFilter() {
        long orderChannelId = getBillData().getLong(String.join("_","inchannelid", "id"));
        long saleOrgId = getBillData().getLong(String.join("_", "saleorgid", "id"));
        long saleChannelId = getBillData().getLong(String.join("_", "supplychannelid", "id"));
        List<QFilter> filters = ItemNSaleControlUtil.getItemFilterBySaleChannel(saleOrgId, saleChannelId, orderChannelId);
        if (filters == null) {
            filters = Arrays.asList(new QFilter("id", "=", 0L).toArray());
        }
        return filters;
    }

    /**
     * @description 根据分录行过滤序列号
     *
     * @params [row]
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> filterSQNIdByItemId(int row) {
        // Finds serial master records (ococic_snmainfile) that match the given row on thirteen
        // equality conditions at once. These cover item, auxiliary property, serial status, lot
        // text, warehouse, location, stock status and type, owner and keeper with their types, and
        // the unlocked state. A missing row yields an empty list, which makes the caller cancel
        // the lookup.
        List<Long> ids = new ArrayList<>();
        DynamicObject rowObj = getBillData().getEntryRowData("goodslist", row);
        if (null == rowObj) {
            return ids;
        }
        // 商品
        long itemId = rowObj.getLong("itemid_id");
        // Each "_id" value is used as is, empty references included. The filter then requires the
        // serial record to hold the same value, not to match any value.
        QFilter itemIdFilter = new QFilter("itemid", "=", itemId);
        // 辅助属性
        long auxptyId = rowObj.getLong("auxptyid_id");
        QFilter auxptyIdFilter = new QFilter("auxptyid", "=", auxptyId);
        // 序列号状态默认为在库，入库方式为 1 时取在途
        String snStatus = SnStatusEnum.INSTOCK.getValue();
        // Inway "1" (set by setInWay when the helper's getInWay is true) looks for serials in the
        // on-way status. Any other inway, including null, looks for in-stock serials.
        String inWay = getBillData().getString("inway");
        if ("1".equals(inWay)) {
            snStatus = SnStatusEnum.ONWAY.getValue();
        }
        QFilter snStatusFilter = new QFilter("snstatus", "=", snStatus);
        // 批号必须和序列号主档数据相等
        String lotNum = rowObj.getString("lotnumber");
        // The lot condition compares the row's lot number text with the serial record's lotnum. It
        // does not use the lot id.
        QFilter lotNumFilter = new QFilter("lotnum", "=", lotNum);
        // 仓库、货位在主档中叫”渠道仓库“、”渠道货位“
        long warehouseId = rowObj.getLong("warehouseid_id");
        // The serial master stores warehouse, location, stock status and stock type under
        // channel-prefixed field names, so the row ids are mapped onto those names.
        QFilter warehouseFilter = new QFilter("channelstockid", "=", warehouseId);
        long locationId = rowObj.getLong("locationid_id");
        QFilter locationFilter = new QFilter("channellocationid", "=", locationId);
        // 库存状态、库存类型
        long stockstatusId = rowObj.getLong("stockstatusid_id");
        QFilter stockstatusFilter = new QFilter("channelstockstatusid", "=", stockstatusId);
        long stocktypeId = rowObj.getLong("stocktypeid_id");
        QFilter stocktypeFilter = new QFilter("channelstocktypeid", "=", stocktypeId);
        // Owner Id 机构/渠道
        long ownerId = rowObj.getLong("ownerid_id");
        QFilter ownerFilter = new QFilter("ownerid", "=", ownerId);
        String ownertype = rowObj.getString("ownertype");
        QFilter ownertypeFilter = new QFilter("ownertype", "=", ownertype);
        // keeper Id 机构/渠道
        long keeperId = rowObj.getLong("keeperid_id");
        QFilter keeperFilter = new QFilter("keeperid", "=", keeperId);
        String keepertype = rowObj.getString("keepertype");
        QFilter keepertypeFilter = new QFilter("keepertype", "=", keepertype);
        // 序列号锁定状态
        QFilter lockstatusFilter = new QFilter("lockstatus", "=", "0");
        // Only the id field is loaded, because the caller needs just the primary keys for an "in"
        // filter. The lockstatus "0" condition adds the unlocked requirement on top of the row
        // fields.
        DynamicObject[] result = BusinessDataServiceHelper.load(
                "ococic_snmainfile", "id",
                new QFilter[]{
                        itemIdFilter, auxptyIdFilter, snStatusFilter, lotNumFilter, stockstatusFilter, stocktypeFilter, ownertypeFilter, keepertypeFilter, lockstatusFilter, warehouseFilter, locationFilter, ownerFilter, keeperFilter
                });
        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add((Long) dynamicobject.getPkValue());
            }
        }
        return ids;
    }

    /**
     * @description 根据商品过滤批号
     * @params [row]
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> filterLotIdByItemId(int row) {
        // Collects the ids of enabled lots (ococic_lot) belonging to the row's item. It returns an
        // empty list when the row or its item is missing.
        List<Long> ids = new ArrayList<>();
        DynamicObject rowObj = getBillData().getEntryRowData("goodslist", row);
        if (null == rowObj) {
            return ids;
        }
        DynamicObject itemObj = rowObj.getDynamicObject("itemid");
        if (itemObj == null) {
            return ids;
        }
        Long itemId = (Long) itemObj.getPkValue();
        QFilter itemIdFilter = new QFilter("itemid", "=", itemId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter auxptyFilter = null;
        // The auxiliary-property condition is built only when the row carries an auxiliary
        // property object.
        DynamicObject auxpty = rowObj.getDynamicObject("auxptyid");
        if (null != auxpty) {
            Long auxptyId = (Long) auxpty.getPkValue();
            auxptyFilter = new QFilter("auxptyid", "=", auxptyId);
        }
        DynamicObject[] result = BusinessDataServiceHelper.load(
                "ococic_lot", "id",
                new QFilter[]{
                        itemIdFilter, enableFilter, auxptyFilter
                });
        if (result != null && result.length > 0) {
            for (DynamicObject dynamicobject : result) {
                ids.add((Long) dynamicobject.getPkValue());
            }
        }
        return ids;
    }
    /**
     * @description 判断商品是否选择
     * @params [currentRow]
     * @return boolean
     */
    private boolean whetherItemChoose(Integer currentRow) {
        // True only when the row's item id is positive. An empty row item gives 0 and therefore
        // false.
        boolean status = false;
        //获取选择行商品的ID
        Long itemid = getItemIdFromEntryRow(currentRow);
        if (itemid.compareTo(Long.valueOf(0)) > 0) {
            status = true;
        }
        return status;
    }


    /**
     * @description 获取商品信息
     * @params [rowIndex]
     * @return java.lang.Long
     */
    protected Long getItemIdFromEntryRow(int rowIndex) {
        // Returns 0, not null, when the row has no item, so callers can compare it without a null
        // check.
        Long itemId = 0l;
        DynamicObject itemObj = (DynamicObject) getBillData().getEntryRowData("goodslist", rowIndex, "itemid");
        if (null != itemObj) {
            itemId = itemObj.getLong("id");
        }
        return itemId;
    }


    /**
     * @description 根据分录上的商品，获取商品的计量单位组
     * @params [rowIndex]
     * @return java.lang.Long 商品计量单位组
     */
    protected Long getItemUnitGroupIdFromEntryRow(int rowIndex) {
        // 0 when the row has no item. Otherwise the helper's unit group id for that item.
        Long groupId = Long.valueOf(0);
        DynamicObject itemObj = (DynamicObject) getBillData().getEntryRowData("goodslist", rowIndex, "itemid");
        if (itemObj != null) {
            groupId = InChannelHelper.getItemUnitGroupId(itemObj.getLong("id"));
        }
        return groupId;
    }


    /**
     * @description 获取供货渠道
     * @params []
     * @return java.lang.Object
     */
    protected Object getSupplyChannelId() {
        // Returns the supply channel's primary key, or null when the header field is empty.
        if ((getBillData().getDynamicObject("supplychannelid")) != null) {
            return getBillData().getDynamicObject("supplychannelid").getPkValue();
        } else {
            return null;
        }
    }


    /**
     * @description 获取入库渠道
     * @params []
     * @return java.lang.Object
     */
    protected Object getInChannelId() {
        // Expects the header in-channel to be set. The primary key is read straight from the
        // reference.
        return getBillData().getDynamicObject("inchannelid").getPkValue();
    }

    /**
     * @description 消息框回调
     */
    @Override
    public void onMessageCallBack(MessageCallBackEvent event) {
        // Handles the answers to the Yes/No boxes raised in onDataChange. The action key tells
        // which box it was, and a result of "1" is taken as confirmation. The values stored in
        // CallBackArgu come back as strings inside the "messageback" map of the event parameters.
        super.onMessageCallBack(event);
        switch (event.getActionKey()) {
            case "confirmBillTypeChange":
                if ("1".equals(event.getResult())) {
                    // The id was stored with String.valueOf in onDataChange, so it is parsed back
                    // here. A cleared bill type arrives as "0" and becomes 0.
                    long billTypeId = Long.parseLong((String) ((HashMap) event.getEventParam().get("messageback")).get("billTypeId"));
                    setInWay(billTypeId);
                    //清空销售组织、供货渠道和供货方
                    getBillData().updateValue("saleorgid", Long.valueOf(0));
                    getBillData().updateValue("supplychannelid", Long.valueOf(0));
                    getBillData().updateValue("supplierid", Long.valueOf(0));
                    //清空分录数据
                    clearAllEntryRows();
                } else {
                    // Declining writes the previous bill type back into the header field. A bill
                    // that had none goes back to 0.
                    long oldBillTypeId = Long.parseLong((String) ((HashMap) event.getEventParam().get("messageback")).get("oldBillTypeId"));
                    getBillData().updateValue("billtypeid", Long.valueOf(oldBillTypeId));
                }
                break;
            case "confirmSupplierChange":
                if ("1".equals(event.getResult())) {
                    // On confirmation only the rows are deleted. The sales org and supply channel
                    // derived from the new supplier in onDataChange are kept either way.
                    clearAllEntryRows();
                }
                break;
        }

    }

    /**
     * @description 数据改变
     */
    @Override
    protected void onDataChange(DataChangeEvent event) {
        // Runs after a field value changes. event.getId() is the field key, and event.getRow() is
        // the entry row for row fields. Most header cases cascade into the rows, and most row
        // cases refill or clear that row's dependent fields.
        String eventId = event.getId();
        // Read once for the entry-field cases. Header cases do not use it.
        int row_id = event.getRow();
        switch (eventId) {
            case "billtypeid":
                // The new and old bill types are compared by id, with 0 for empty. Only a real
                // change raises the confirmation box, whose answer is handled in
                // onMessageCallBack.
                DynamicObject billType = (DynamicObject) event.getValue();
                long id = 0l;
                if (billType != null) {
                    id = billType.getLong("id");
                }
                DynamicObject oldBillType = (DynamicObject) event.getOldValue();
                long oldId = 0l;
                if (oldBillType != null) {
                    oldId = oldBillType.getLong("id");
                }
                if (id != oldId) {
                    CallBackArgu callBackArgu = new CallBackArgu();
                    callBackArgu.setActionKey("confirmBillTypeChange");
                    // Both ids travel as strings in the callback argument. On confirmation the new
                    // one is applied, and on refusal the old one is restored.
                    callBackArgu.put("billTypeId", String.valueOf(id));
                    callBackArgu.put("oldBillTypeId", String.valueOf(oldId));
                    getView().showMessage(ResManager.loadKDString("单据类型切换，将清除单据信息，是否确认切换？", "StockAddEditPlugin_4", "occ-ocbmall-formplugin", new Object[0]), MessageBoxType.YesNO, callBackArgu);
                }
                break;
            case "inchannelid":
                // A cleared in-channel is passed on as 0.
                DynamicObject inchannel = (DynamicObject) event.getValue();
                Long inchannel_id = inchannel == null ? 0L : inchannel.getLong("id");
                //根据入库渠道设置默认的供货渠道
                changeBillHeadData(inchannel_id);
                //获取分录信息
                DynamicObjectCollection itemList = getBillData().getEntryRowData("goodslist");
                // The header is reset for the new channel first. Then every existing row is
                // rewritten. When the in-channel was cleared (0), changeOneRowValue returns at
                // once, so rows keep their old warehouse, owner and keeper.
                int RowNum = itemList.size();
                //改变分录信息
                changeRowValueAfterInchannelIdChange(inchannel_id, RowNum);
                break;
            case "supplierid":
                // The supplier id (0 when cleared) is looked up as a channel authorization. Its
                // saleorg and salechannel become the header sales org and supply channel.
                DynamicObject supplier = (DynamicObject) event.getValue();

                long supplierId = 0L;
                if (supplier != null) {
                    supplierId = supplier.getLong("id");
                }

                //根据供货方设置销售组织、供货渠道
                DynamicObject channelAuth = ChannelAuthHelper.getChannelAuthById(supplierId);
                // With no authorization found, the sales org, supply channel and sellorgchannel
                // are left as they were.
                if (channelAuth != null) {
                    getBillData().updateValue("saleorgid", channelAuth.getLong("saleorg"));
                    getBillData().updateValue("supplychannelid", channelAuth.getLong("salechannel"));
                    //设置组织的供货渠道
                    long inChannelId =  getBillData().getLong("inchannelid_id");
                    long sellOrgChannelId = InChannelHelper.getsellOrgChannelId(inChannelId, channelAuth.getLong("saleorg"));
                    // A missing seller-org channel (result 0 or less) is written as null, so a
                    // previous value does not survive a supplier change.
                    getBillData().updateValue("sellorgchannel", sellOrgChannelId > 0 ? sellOrgChannelId : null);

                }

                // Rows are only offered for deletion when the supplier id actually changed and at
                // least one row exists. The deletion itself waits for the callback.
                DynamicObject oldSupplier = (DynamicObject) event.getOldValue();
                long oldSupplierId = 0L;
                if (oldSupplier != null) {
                    oldSupplierId = oldSupplier.getLong("id");
                }
                DynamicObjectCollection entries = getBillData().getEntryRowData("goodslist");

                if (supplierId != oldSupplierId) {
                    if (entries != null && entries.size() > 0) {
                        CallBackArgu callBackArgu = new CallBackArgu();
                        callBackArgu.setActionKey("confirmSupplierChange");
                        callBackArgu.put("supplierId", String.valueOf(supplierId));
                        getView().showMessage(ResManager.loadKDString("供货方发生变更，是否删除分录？", "StockAddEditPlugin_5", "occ-ocbmall-formplugin", new Object[0]), MessageBoxType.YesNO, callBackArgu);
                    }
                }


                break;
            case "supplychannelid":
                // The sales org follows the chosen supply channel's customer record, and becomes 0
                // when the supply channel is cleared. All rows are then deleted without asking.
                long saleorgid = 0L;
                DynamicObject supplyChannel = (DynamicObject) event.getValue();
                if (supplyChannel!=null){
                    long supplyChannelId = supplyChannel.getLong("id");
                    if(supplyChannelId != 0L){
                        DynamicObject channelInfo = CustomerHelper.getCustomerInfoById(supplyChannelId);
                        // Assumes the customer lookup finds a record for any non-zero supply
                        // channel id.
                        saleorgid = channelInfo.getLong("saleorg");
                    }

                }
                getBillData().updateValue("saleorgid", saleorgid);
                //修改供货渠道后清空分录数据
                clearAllEntryRows();
                break;

            // A sales org change deletes all rows without a confirmation box, because the item
            // filter depends on the sales org.
            case "saleorgid":
                //修改销售组织后清空分录数据
                clearAllEntryRows();
                break;

            //生产日期修改
            case "producedate":
                // The new production date arrives as a yyyyMMdd string, and the stored expiry date
                // is used for comparison. If the expiry date would fall before it, the production
                // date is cleared.
                String productiondate = (String) event.getValue();
                if (!validateLotDate(DateUtil.toDate4yyyyMMdd(productiondate), null, event.getRow())) {
                    getBillData().updateValue("producedate", event.getRow(), null);
                }
                break;
            //失效日期修改
            case "expirydate":
                // Mirror of the production-date case. The new expiry date is checked against the
                // stored production date and cleared on conflict.
                String validtodate = (String) event.getValue();
                if (!validateLotDate(null, DateUtil.toDate4yyyyMMdd(validtodate), event.getRow())) {
                    getBillData().updateValue("expirydate", event.getRow(), null);
                }
                break;

            case "itemid":
                // The item is re-read from the row. A cleared item stops here, so the row's old
                // units and quantities are kept.
                int row = event.getRow();
                DynamicObject itemId = (DynamicObject) getBillData().getEntryRowData("goodslist", row, "itemid");
                if (itemId == null) {
                    break;
                }
                Long itemId_id = itemId.getLong("id");
                //清除商品信息后的相关值
                clearRowValueAfterItemIdChange(row);
                //改变商品信息后其行相关值
                changeRowValueAfterItemIdChange(itemId_id, row);
                // Order matters: item-dependent values are nulled first, then refilled from the
                // new item, and the row's serial sub-entries are deleted last, because they
                // belonged to the old item.
                clearAllSubEntryRows(row);
                break;
            case "warehouseid":
                //当修改了仓库后，将库位清空
                getBillData().updateValue("locationid", row_id, null);
                DynamicObject warehouseId = (DynamicObject) event.getValue();
                Long warehouseId_id = warehouseId == null ? 0L : warehouseId.getLong("id");

                if (whetherEnableLocationByWarehouseId(warehouseId_id)) {
                    setLocationIdByWarehouseId(warehouseId_id, row_id);
                    this.view.disable("locationid", false, row_id);
                } else {
                    this.view.disable("locationid", true, row_id);
                    getBillData().updateValue("locationid", row_id, null);
                }
                break;
            case "qty":
                afterQtyChange(row_id, event);
                break;
            case "price":

                // A null price counts as zero. A negative price shows a message and marks the
                // event prevented.
                BigDecimal price = BigDecimal.ZERO;
                if (event.getValue() != null) {
                    price = new BigDecimal(event.getValue().toString());
                }
                if (price.compareTo(BigDecimal.ZERO) < 0) {
                    view.showMessage(ResManager.loadKDString("价格不允许录入负数", "StockAddEditPlugin_6", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                break;
            case "unitid":
                // A new unit invalidates the converted quantities, so base, assist and serial
                // quantities are zeroed first. They are then recomputed from the entered quantity
                // in the new unit.
                clearPreQty(row_id);
                afterQtyChange(row_id, event); // to recalcuate the qty now

                break;
            case "lotnumberid":
                //载入批号值
                reloadLotNumber(row_id, event);
                // After the lot number text is copied from the chosen lot, the dates are reset.
                // They are locked to the lot's dates, or unlocked when the lot was cleared.
                enableDateStatus(event.getRow());
                break;
            case "serialid":
                //重新载入序列号值
                reloadSerialNumber(row_id, event);
                break;
           case "lotnumber":
                break;
            default:
                break;

        }
    }

    /**
     * @description 验证批号日期
     * @params [productionDate, validtoDate, rowid]
     * @return boolean
     */
    private boolean validateLotDate(Date productionDate, Date validtoDate, int rowid) {
        // Either argument may be null, and a null side is read from the row. Callers pass only the
        // newly entered date. The check passes when either date is missing or when expiry is on or
        // after production. Only expiry before production shows a message and returns false.
        if (productionDate == null) {
            productionDate = (Date) getBillData().getEntryRowData("goodslist", rowid, "producedate");
        }

        if (validtoDate == null) {
            validtoDate = (Date) getBillData().getEntryRowData("goodslist", rowid, "expirydate");
        }
        if (productionDate != null && validtoDate != null) {
            if (validtoDate.compareTo(productionDate) < 0) {
                getView().showMessage(ResManager.loadKDString("批号生产日期不能大于有效期至", "StockAddEditPlugin_7", "occ-ocbmall-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /**
     * @description  设置日期
     * @params [rowid]
     * @return void
     */
    private void enableDateStatus(int rowid) {
        // Both dates are always cleared first. Without a lot (id 0) the user may type them. With a
        // lot they are locked and copied from the lot's date record when one exists.
        getBillData().updateValue("producedate", rowid, null);
        getBillData().updateValue("expirydate", rowid, null);

        DynamicObject lotId = (DynamicObject) getBillData().getEntryRowData("goodslist", rowid, "lotnumberid");
        long lotId_id = lotId == null ? 0L : lotId.getLong("id");
        if (lotId_id == 0L) {
            //设置生产日期和失效日期可以编辑
            this.view.disable("producedate", false, rowid);
            this.view.disable("expirydate", false, rowid);
        } else {
            this.view.disable("producedate", true, rowid);
            this.view.disable("expirydate", true, rowid);

            //设置生产日期和失效日期为批次集合中的值
            Object lotDateData = InChannelHelper.getLotDateCollection(lotId_id);
            // The dates are read from the lot date record through the "ococic_lotdate." prefixed
            // keys. If the helper returns null, the dates stay cleared and locked.
            if (lotDateData != null) {
                getBillData().updateValue("producedate", rowid, ((DynamicObject) lotDateData).get("ococic_lotdate.productdate"));
                getBillData().updateValue("expirydate", rowid, ((DynamicObject) lotDateData).get("ococic_lotdate.expiredate"));
            }
        }
    }


    /**
     * @description 清除数量相关值
     * @params [row]
     * @return void
     */
    private void clearPreQty(int row) {
        // Quantities are set to zero, not null, so afterQtyChange can recompute them right after a
        // unit change.
        getBillData().updateValue("baseqty", row, BigDecimal.ZERO);
        getBillData().updateValue("assistqty", row, BigDecimal.ZERO);
        getBillData().updateValue("serialqty", row, BigDecimal.ZERO);
    }


    /**
     * @description 清空分录数据
     * @params []
     * @return void
     */
    private void clearAllEntryRows() {
        // Nothing happens when the entry is empty or missing.
        DynamicObjectCollection entry = getBillData().getEntryRowData("goodslist");
        if (entry != null && entry.size() > 0) {
            // 从后往前删除，避免删除后行号前移导致漏删
            for (int i = entry.size() - 1; i >= 0; i--) {
                getBillData().delEntryRow("goodslist", i);
            }
        }
    }


    /**
     * @description 删除子分录数据
     * @params [row]
     * @return void
     */
    private void clearAllSubEntryRows(int row) {
        // Deletes every serial sub-entry row of the given goods row. It does nothing when the row
        // or its item is missing. All indices 0 to n-1 are passed in one call, so three sub-rows
        // give the list 0, 1, 2.
        DynamicObject entryRowEntity = getBillData().getEntryRowData("goodslist", row);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject itemIdtemp = entryRowEntity.getDynamicObject("itemid");
        if (itemIdtemp == null) {
            return;
        }
        DynamicObjectCollection subEntries = entryRowEntity.getDynamicObjectCollection("subentryentity");
        int rowCount = subEntries.getRowCount();
        List<Integer> rows = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            rows.add(i);
        }
        getBillData().delEntryRow("subentryentity", rows);
    }


    /**
     * @description 重新给序列号赋值
     * @params [row, event]
     * @return void
     */
    private void reloadSerialNumber(int row, DataChangeEvent event) {
        // Copies the chosen serial record's number text into serialnumber, or clears it when the
        // serial id was removed. The row index here refers to the serial sub-entry.
        DynamicObject serialId = (DynamicObject) getBillData().getEntryRowData("subentryentity", row, "serialid");
        if (serialId != null) {
            getBillData().updateValue("serialnumber", row, serialId.getString("number"));
        } else {
            getBillData().updateValue("serialnumber", row, null);
        }
    }


    /**
     * @description 重新给批号设值
     * @params [row, event]
     * @return void
     */
    private void reloadLotNumber(int row, DataChangeEvent event) {

        // Mirrors the chosen lot's number into the lotnumber text field, which the serial-number
        // filter compares against.
        DynamicObject entryRowEntity = getBillData().getEntryRowData("goodslist", row);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject lotId = entryRowEntity.getDynamicObject("lotnumberid");
        if (lotId != null) {
            // Ideographic spaces (U+3000) become ASCII spaces before trimming. A number of "A01"
            // followed by U+3000 ends up as "A01".
            String lotNumber = lotId.getString("number").replaceAll("\u3000", " ").trim();
            getBillData().updateValue("lotnumber", row, lotNumber);
        } else {
            getBillData().updateValue("lotnumber", row, null);
        }
    }

    /**
     * @param event
     * @param row
     * @description 设置批号ID
     */
    private void reloadLotId(int row, ToolbarClickEvent event) {
        // Turns a typed lot number into a lot id for lot-managed items whose row has no lot id
        // yet. If the lot does not exist, or the first match is disabled, a message is shown and
        // the toolbar event is prevented.
        DynamicObject entryRowEntity = getBillData().getEntryRowData("goodslist", row);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject itemObj = entryRowEntity.getDynamicObject("itemid");
        if (itemObj == null || !whetherenableLotByItemId(itemObj.getLong("id"))) {
            return;
        }
        DynamicObject lotnumberid = entryRowEntity.getDynamicObject("lotnumberid");
        if (lotnumberid != null && lotnumberid.get("id") != null) {
            return;
        }
        Long lotId = Long.valueOf(0);
        // The lot search always requires auxiliary property 0 and ignores the row's own auxiliary
        // property.
        QFilter auxptyFilter = new QFilter("auxptyid", "=", Long.valueOf(0));
        // A row with no typed lot number (null) is left unchanged, with no message.
        String number = entryRowEntity.getString("lotnumber");
        if (number != null) {
            QFilter itemidFilter = new QFilter("itemid", "=", itemObj.getLong("id"));
            QFilter numberFilter = new QFilter("number", "=", number);
            DynamicObject[] result = BusinessDataServiceHelper.load("ococic_lot", "id,enable", new QFilter[]{
                    itemidFilter, auxptyFilter, numberFilter
            });
            if (null == result || result.length <= 0) {
                // 批号不存在或者被删除
                getView().showMessage(ResManager.loadKDString("批号不存在或已经被删除，请检查", "StockAddEditPlugin_9", "occ-ocbmall-formplugin", new Object[0]));
                event.setPreventDefault(true);
                return;
            }
            // Only the first matching lot is checked for enable "0". Any other matches are
            // ignored.
            if (result[0].getString("enable").equals("0")) {
                // 未启用
                getView().showMessage(MessageFormat.format(ResManager.loadKDString("商品{0}的批号{1}被禁用,请先启用此批号", "StockAddEditPlugin_8", "occ-ocbmall-formplugin", new Object[0]), itemObj.getString("number"), number));
                event.setPreventDefault(true);
                return;
            }
            lotId = (Long) result[0].getLong("id");
            getBillData().updateValue("lotnumberid", row, lotId);
        }
    }

    /**
     * @description 根据项目数量修改其他的数量
     * @params [rowIndex, event]
     * @return void
     */
    private void afterQtyChange(int rowIndex, DataChangeEvent event) {
        //获取分录行
        DynamicObject entryRowEntity = getBillData().getEntryRowData("goodslist", rowIndex);
        // Recomputes one row's quantities after a quantity or unit change. The entered quantity is
        // truncated to the unit precision, then converted to the base unit and the assist unit,
        // and the base quantity is converted on to the serial unit. A missing item is rejected
        // with a message, and a negative quantity is rejected silently.
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject itemObj = entryRowEntity.getDynamicObject("itemid");
        if (itemObj == null) {
            view.showMessage(ResManager.loadKDString("请先选择商品", "StockAddEditPlugin_10", "occ-ocbmall-formplugin", new Object[0]));
            event.setPreventDefault(true);
            return;
        }
        BigDecimal qty = BigDecimal.ZERO;
        // An empty quantity is treated as 0, which then flows through the conversions as zero.
        if (getBillData().getEntryRowData("goodslist", rowIndex, "qty") != null) {
            qty = (BigDecimal) getBillData().getEntryRowData("goodslist", rowIndex, "qty");
        }
        if (qty.compareTo(BigDecimal.ZERO) < 0) {
            event.setPreventDefault(true);
            return;
        }

        //设置实际入库数量
        //数量精度
        int qtyPrecision = 2;
        // Precision defaults to 2 when the row has no unit. Truncation is ROUND_DOWN, so 3.456 at
        // precision 2 is written back as 3.45, not 3.46.
        DynamicObject unitId = entryRowEntity.getDynamicObject("unitid");
        if (unitId != null) {
            qtyPrecision = unitId.getInt("precision");
        }
        getBillData().updateValue("qty", rowIndex, qty.setScale(qtyPrecision, BigDecimal.ROUND_DOWN));
        qty = qty.setScale(qtyPrecision, BigDecimal.ROUND_DOWN);
        //物料ID
        Long materielId = InChannelHelper.getMaterialId(itemObj.getLong("id"));
        //源单位ID
        DynamicObject srcUnitObj = entryRowEntity.getDynamicObject("unitid");
        // The row unit is the source of every conversion. Without one, 0 is passed to the
        // conversion helper.
        Long srcUnitId = 0l;
        if (srcUnitObj != null) {
            srcUnitId = srcUnitObj.getLong("id");
        }

        //基本计量单位
        Long baseUnitId = InChannelHelper.getBaseunitId(itemObj.getLong("id"));
        BigDecimal baseQty = BigDecimal.ZERO;
        // The base quantity is the truncated quantity converted from the row unit to the item's
        // base unit through its material. If it exceeds MAX_QTY, the method stops before writing
        // it, so assist and serial quantities are not updated either.
        baseQty = InChannelProcessor.calculateDestQty(qty, materielId,
                srcUnitId, baseUnitId);
        if (MAX_QTY.compareTo(baseQty) < 0) {
            getView().showMessage(ResManager.loadKDString("数量超出精度限制，请确认", "StockAddEditPlugin_11", "occ-ocbmall-formplugin", new Object[0]));
            return;
        }
        getBillData().updateValue("baseqty", rowIndex, baseQty);
        //设置辅助数量
        //辅助计量单位
        Long assistantUnitId = InChannelHelper.getAssistUnit(itemObj.getLong("id"));
        // The assist unit is overwritten with the item's default before converting, so the assist
        // quantity always matches that unit.
        getBillData().updateValue("assistunitid", rowIndex, assistantUnitId);
        // The assist quantity is converted from the row quantity and unit, not from the base
        // quantity.
        BigDecimal assistantQty = InChannelProcessor.calculateDestQty(qty, materielId,
                srcUnitId, assistantUnitId);
        if (MAX_QTY.compareTo(assistantQty) < 0) {
            getView().showMessage(ResManager.loadKDString("辅助数量超出精度限制，请确认", "StockAddEditPlugin_12", "occ-ocbmall-formplugin", new Object[0]));
            return;
        }
        getBillData().updateValue("assistqty", rowIndex, assistantQty);

        //设置序列号的数量
        //序列号数量
        Long serialUnitId = InChannelHelper.getSerialUnit(itemObj.getLong("id"));
        // Serial quantity is only computed when the item has a positive serial unit, and it is
        // converted from the base quantity. Otherwise serialqty keeps its previous value.
        if (serialUnitId.compareTo(Long.valueOf(0)) > 0) {
            BigDecimal serialQty = InChannelProcessor.calculateDestQty(baseQty, materielId, baseUnitId, serialUnitId);
            if (MAX_QTY.compareTo(serialQty) < 0) {
                getView().showMessage(ResManager.loadKDString("序列号数量超出精度限制，请确认", "StockAddEditPlugin_13", "occ-ocbmall-formplugin", new Object[0]));
                return;
            }
            getBillData().updateValue("serialqty", rowIndex, serialQty);
        }
    }


    /**
     * @description 根据单据类型设置出入库方向
     * @params [billTypeId]
     * @return void
     */
    private void setInWay(Long billTypeId) {
        // Inway becomes "1" when the helper's getInWay returns true for the bill type and "2"
        // otherwise. The serial filter reads this value to pick the on-way or in-stock status.
        if (!InChannelHelper.getInWay(billTypeId)) {
            getBillData().updateValue("inway", "2");
        } else {
            getBillData().updateValue("inway", "1");
        }

    }


    /**
     * @description 商品切换后清空分录行相关值
     * @params [row]
     * @return void
     */
    private void clearRowValueAfterItemIdChange(int row) {
        // Nulls every field that depends on the previous item, quantities and stock attributes
        // included. Warehouse and location are not touched here. They are only replaced later when
        // a header in-channel exists.
        getBillData().updateValue("unitid", row, null);
        getBillData().updateValue("lotnumber", row, null);
        getBillData().updateValue("lotnumberid", row, null);
        getBillData().updateValue("producedate", row, null);
        getBillData().updateValue("expirydate", row, null);
        //数量数据都给成空
        getBillData().updateValue("qty", row, null);
        getBillData().updateValue("baseunitid", row, null);
        getBillData().updateValue("baseqty", row, null);
        getBillData().updateValue("assistunitid", row, null);
        getBillData().updateValue("assistqty", row, null);
        getBillData().updateValue("serialunit", row, null);
        getBillData().updateValue("serialqty", row, null);
        getBillData().updateValue("stockstatusid", row, null);
        getBillData().updateValue("stocktypeid", row, null);
        getBillData().updateValue("ownerid", row, null);
        getBillData().updateValue("keeperid", row, null);
        getBillData().updateValue("projectid", row, null);
    }

    /**
     * @description 商品切换后
     * @params [item_id, row]
     * @return void
     */
    private void changeRowValueAfterItemIdChange(Long item_id, int row) {
        //分录的计量单位
        setUnitIdByItemId(item_id, row);
        //设置基本计量单位
        setBaseUnitIdByItemId(item_id, row);
        //设置辅助单位
        setAssistUnit(item_id, row);
        //设置序列号计量单位
        setSerialUnit(item_id, row);
        //设置批号是否可编辑
        if (whetherenableLotByItemId(item_id)) {
            // Lot fields are editable only for lot-managed items. The production and expiry dates
            // are locked further down either way, until a lot is chosen or cleared.
            this.view.disable("lotnumberid", false, row);
            this.view.disable("lotnumber", false, row);
        } else {
            this.view.disable("lotnumberid", true, row);
            this.view.disable("lotnumber", true, row);
        }

        //设置物料ID
        setMaterialIdByItemId(item_id, row);
        //设置序列号数量为不可编辑
        this.view.disable("serialunit", true, row);
        // Serial unit and quantity are always locked. The serial quantity only comes from
        // afterQtyChange or is forced to 0 by setSerialNumberUnitAndQty.
        this.view.disable("serialqty", true, row);
        this.view.disable("producedate", true, row);
        this.view.disable("expirydate", true, row);
        //获取表头的入库渠道
        DynamicObject InChannel = getBillData().getDynamicObject("inchannelid");
        // Without a header in-channel, the row gets units, material and lot settings only. Owner,
        // keeper, warehouse, location, stock status and type stay null from the earlier clearing.
        if (InChannel == null) {
            return;
        }
        Long inchannel_id = InChannel.getLong("id");
        //设置货主
        setOwnerId(inchannel_id, row);
        //设置保管者
        setKeeperId(inchannel_id, row);
        //仓库
        setWarehouseByChannelId(inchannel_id, row);
        // The channel's default warehouse is looked up again rather than read from the row, so the
        // location decision follows the same default the row just received.
        Long warehouseId = InChannelHelper.getDefaultWareHouseIdByChannelId(inchannel_id);
        if (whetherEnableLocationByWarehouseId(warehouseId)) {
            getBillData().updateValue("locationid", row, null);
            setLocationIdByWarehouseId(warehouseId, row);
            this.view.disable("locationid", false, row);
        } else {
            this.view.disable("locationid", true, row);
        }
        //库存状态
        setStockStatus(row);
        //库存类型
        setStockType(row);

        // Runs last, so its forced zero for non-serial items overrides anything set before.
        setSerialNumberUnitAndQty(row);
    }

    /**
     * @description 未启用序列号时序列号数量置零且不可编辑
     * @params [i]
     * @return void
     */
    private void setSerialNumberUnitAndQty(int i) {
        // Forces serialqty to 0 and locks it when the item has serial management off, or has no
        // positive serial value. A serial-managed item with a serial unit is left unchanged.
        DynamicObject itemObject = (DynamicObject) getBillData().getEntryRowData("goodslist", i, "itemid");
        if (itemObject == null) {
            return;
        }
        Long serialUnitId = InChannelHelper.getSerialValue(itemObject.getLong("id"));
        getBillData().getEntryRowData("goodslist", i);
        if (!InChannelHelper.whetherEnableSEQ(itemObject.getLong("id")) || serialUnitId.compareTo(Long.valueOf(0)) <= 0) {
            getBillData().updateValue("serialqty", i, Integer.valueOf(0));
            this.view.disable("serialqty", true, i);
        }
    }



    /**
     * @description 设置商品名称
     * @params [item_id, row]
     * @return void
     */
    private void setProductNameByItemId(Long item_id, int row) {
        // Copies the item's name into the row and locks it.
        String name = InChannelHelper.getItemName(item_id);
        getBillData().updateValue("itemname", row, name);
        this.view.disable("itemname", true, row);
    }

    /**
     * @description 设置库存类型
     * @params [row]
     * @return void
     */
    private void setStockType(int row) {
        // The default stock type is the same for every row and item. It is written only when the
        // helper finds a positive id.
        Long stockTypeId = InChannelHelper.getStockType();
        if (stockTypeId.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("stocktypeid", row, stockTypeId);
        }

    }


    /**
     * @description 设置可用库存状态
     * @params [row]
     * @return void
     */
    private void setStockStatus(int row) {
        // The default stock status is the same for every row and item. It is written only when the
        // helper finds a positive id.
        Long stockStatusId = InChannelHelper.getStockStatus();
        if (stockStatusId.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("stockstatusid", row, stockStatusId);
        }
    }


    /**
     * @description 设置物料ID
     * @params [item_id, row]
     * @return void
     */
    private void setMaterialIdByItemId(Long item_id, int row) {
        // Reads the item from the row rather than from item_id. A positive material id is written
        // and left editable. Otherwise materialid is nulled and locked.
        DynamicObject itemObj = (DynamicObject) getBillData().getEntryRowData("goodslist", row, "itemid");
        long materialId = 0L;
        if (itemObj != null) {
            materialId = InChannelHelper.getMaterial(itemObj.getLong("id"));
        }
        if (itemObj != null && materialId > 0L) {
            getBillData().updateValue("materialid", row, materialId);
            this.view.disable("materialid", false, row);
        } else {
            getBillData().updateValue("materialid", row, null);
            this.view.disable("materialid", true, row);
        }
    }


    /**
     * @description 根据商品ID设置规格型号
     * @params [item_id, row]
     * @return void
     */
    private void setModelByItemId(Long item_id, int row) {
        // Copies the item's model number into the row and locks it.
        String model = InChannelHelper.getItemModel(item_id);
        getBillData().updateValue("modelnum", row, model);
        this.view.disable("modelnum", true, row);

    }


    /**
     * @description 根据商品ID，设置商品的计量单位
     * @params [item_id, row]
     * @return void
     */
    private void setUnitIdByItemId(Long item_id, int row) {
        // The row unit defaults to the item's stock unit. When the helper returns 0, the unit
        // stays null after clearRowValueAfterItemIdChange.
        Long stockUnit_id = InChannelHelper.getStockUnit(item_id);
        if (stockUnit_id.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("unitid", row, stockUnit_id);
        }
    }

    /**
     * @description 保存行基本数量单位
     * @params [item_id, row]
     * @return void
     */
    private void setBaseUnitIdByItemId(Long item_id, int row) {

        // The item's stock base unit goes into baseunitid only when it is positive.
        Long baseUnit_id = InChannelHelper.getStockBaseUnit(item_id);
        if (baseUnit_id.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("baseunitid", row, baseUnit_id);
        }
    }

    /**
     * @description 设置辅助数量单位
     * @params [item_id, row]
     * @return void
     */
    private void setAssistUnit(Long item_id, int row) {
        // The item's assist unit is written only when positive. afterQtyChange overwrites it again
        // with the same helper's value.
        Long assistUnit_id = InChannelHelper.getAssistUnit(item_id);
        if (assistUnit_id.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("assistunitid", row, assistUnit_id);
        }
    }

    /**
     * @description 设置序列号数量单位
     * @params [item_id, row]
     * @return void
     */
    private void setSerialUnit(Long item_id, int row) {
        // The item's serial unit is written only when positive. The serial quantity conversion in
        // afterQtyChange uses the same helper.
        Long serialUnit_id = InChannelHelper.getSerialUnit(item_id);
        if (serialUnit_id.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("serialunit", row, serialUnit_id);
        }
    }

    /**
     * @description 根据商品ID判断是否启用批号
     * @params [item_id]
     * @return boolean
     */
    private boolean whetherenableLotByItemId(Long item_id) {
        // Thin wrapper so that the item-change path and reloadLotId share one lot-management
        // check.
        return InChannelHelper.whetherEnableLot(item_id);
    }

    /**
     * @description 根据入库渠道设置表头数据
     * @params [inchannel_id]
     * @return void
     */
    private void changeBillHeadData(Long inchannel_id) {
        // Each of the three header fields is nulled before the lookup. A channel without a default
        // supply channel, org or currency therefore leaves the field empty instead of keeping the
        // previous channel's value.
        getBillData().updateValue("supplychannelid", null);
        Long supplyChannelId = InChannelHelper.preSetSupplyChannelId(inchannel_id);
        if (supplyChannelId.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("supplychannelid", supplyChannelId);
        }
        // Sets orgid, not saleorgid. The sales org shown in the supplier chain is only changed by
        // the supplier and supply-channel cases.
        getBillData().updateValue("orgid", null);
        Long SaleOrgID = InChannelHelper.getSaleOrg(inchannel_id);
        if (SaleOrgID.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("orgid", SaleOrgID);
        }
        //渠道结算币别取渠道本位币
        getBillData().updateValue("settlecurrencyid", null);
        // The currency follows the new channel's own currency, and only a positive id is written.
        Long currency_id = InChannelHelper.getCurrencyID(inchannel_id);
        if (currency_id.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("settlecurrencyid", currency_id);
        }
    }


    /**
     * @description 修改了入库渠道后修改分录上的信息
     * @params [inchannel_id, RowNum]
     * @return void
     */
    private void changeRowValueAfterInchannelIdChange(Long inchannel_id, int RowNum) {
        // Applies changeOneRowValue to rows 0 to RowNum-1. With zero rows nothing happens.
        if (RowNum > 0) {
            for (int i = 0; i < RowNum; i++) {
                changeOneRowValue(inchannel_id, i);
            }
        }

    }


    /**
     * @description 针对每行分录修改字段值
     * @params [inchannel_id, i]
     * @return void
     */
    private void changeOneRowValue(Long inchannel_id, int i) {
        // A cleared in-channel (0) leaves the row as is. Otherwise the row's channel-related
        // values are cleared and refilled in this order: warehouse, location, stock status, stock
        // type, owner, keeper.
        if (inchannel_id.equals(0L)) {
            return;
        }
        //清表体入库渠道相关联的部分
        clearInChannelRelatedValue(i);
        /**
         * 设置分录仓库
         */
        setWarehouseByChannelId(inchannel_id, i);
        /**
         * 设置分录货位
         */
        DynamicObject warehouse = (DynamicObject) getBillData().getEntryRowData("goodslist", i, "warehouseid");
        // The warehouse is read back from the row after the default was written. If the channel
        // has no default warehouse, it is null and the location is locked.
        if (warehouse != null && InChannelHelper.whetherEnableWarehouseLocation((Long) warehouse.getLong("id"))) {
            setLocationIdByWarehouseId(warehouse.getLong("id"), i);
        } else {
            //disable locationid
            this.view.disable("locationid", true, i);
        }
        //设置库存状态
        setStockStatus(i);
        //设置库存类型
        setStockType(i);
        //设置系统默认货主
        setOwnerId(inchannel_id, i);
        //设置系统默认的保管者
        setKeeperId(inchannel_id, i);
    }

    /**
     * @description 选择入库渠道，修改分录后，清空分录上的入库渠道相关信息
     * @params [row]
     * @return void
     */
    private void clearInChannelRelatedValue(int row) {
        // Only the six channel-dependent row fields are cleared. Item, units and quantities keep
        // their values.
        getBillData().updateEntryValue("warehouseid", row, null);
        getBillData().updateEntryValue("locationid", row, null);
        getBillData().updateEntryValue("stockstatusid", row, null);
        getBillData().updateEntryValue("stocktypeid", row, null);
        getBillData().updateEntryValue("ownerid", row, null);
        getBillData().updateEntryValue("keeperid", row, null);
    }


    /**
     * @description 根据入库渠道设置仓库
     * @params [inchannel_id, row_id]
     * @return void
     */
    private void setWarehouseByChannelId(Long inchannel_id, int row_id) {
        // A channel without a positive default warehouse leaves the row's warehouse as it is,
        // which after clearInChannelRelatedValue means empty.
        Long default_warehouseId = InChannelHelper.getDefaultWareHouseIdByChannelId(inchannel_id);
        if (default_warehouseId.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("warehouseid", row_id, default_warehouseId);
        }
    }


    /**
     * @description 根据启用情况来确认仓库货位是否可编辑
     * @params [warehouseId]
     * @return boolean
     */
    private boolean whetherEnableLocationByWarehouseId(Long warehouseId) {
        // Decides whether a warehouse's location cell is editable and whether a default location
        // is filled.
        return InChannelHelper.whetherEnableWarehouseLocation(warehouseId);
    }

    /**
     * @description 获取仓库下默认的货位
     * @params [warehouseId, row_id]
     * @return void
     */
    private void setLocationIdByWarehouseId(Long warehouseId, int row_id) {
        // A warehouse without a positive default location leaves the row's location unchanged.
        Long default_locationId = InChannelHelper.getDefaultLocationId(warehouseId);
        if (default_locationId.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("locationid", row_id, default_locationId);
        }
    }


    /**
     * @description 设置默认货主为选定的入库渠道
     * @params [inchannel_id, row_id]
     * @return void
     */
    private void setOwnerId(Long inchannel_id, int row_id) {
        // The owner is set to the in-channel id and locked. A non-positive id changes nothing.
        if (inchannel_id.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("ownerid", row_id, inchannel_id);
            this.view.disable("ownerid", true, row_id);
        }
    }


    /**
     * @description 设置默认的保管者
     * @params [inchannel_id, row_id]
     * @return void
     */
    private void setKeeperId(Long inchannel_id, int row_id) {
        // The keeper is set to the in-channel id and locked, the same way as the owner.
        if (inchannel_id.compareTo(Long.valueOf(0)) > 0) {
            getBillData().updateValue("keeperid", row_id, inchannel_id);
            this.view.disable("keeperid", true, row_id);
        }
    }


    /**
     * @description 根据单据状态设置界面控件
     */
    @Override
    protected void afterOperation(SelectionEvent event, DynamicObject[] dataObjects, boolean isSuccess) {
        // Runs after a toolbar operation. Field editability is re-applied from the bill status:
        // status "A" locks the bill type after a save and restores row locks after unsubmit or
        // unaudit, while "B" and "C" lock header and lot fields. A null status does nothing.
        DynamicObject data = getBillData().getDataObject();
        String billStatus = data.getString("billstatus");
        if (billStatus == null) {
            return;
        }
        String eventId = event.getId();
        // Row collection used for the per-row loops below. It comes from the same entry as
        // "goodslist".
        DynamicObjectCollection rowObjCollection = getBillData().getEntryRowData(entryId);
        switch (billStatus) {
            case "A":
                long id = data.getLong("id");
                // A successful first save gives the bill an id, so the bill type is locked from
                // then on, the same way it is on reload.
                if (id > 0 && event.getId().equals("save")) {
                    this.view.disable("billtypeid", true);
                }
                // After unsubmit or unaudit the bill is editable again. Location locks are
                // re-applied per warehouse, and lot editability is re-derived from each item,
                // which only has an effect while the status is Status.SAVED.
                if ("unsubmit".equals(eventId) || "unaudit".equals(eventId)) {
                    for (int i = 0; i < rowObjCollection.size(); i++) {
                        DynamicObject warehouse = (DynamicObject) getBillData().getEntryRowData("goodslist", i, "warehouseid");
                        if (!whetherEnableLocationByWarehouseId(warehouse.getLong("id"))) {
                            this.view.disable("locationid", true, i);
                        }
                        setLotDisableStatusByItem(i);
                    }
                }
                break;
            //B、C 状态下单据类型、批号和日期不可编辑
            case "B":
            case "C":
                // Sales org and supply channel are locked as well, and every row's dates and lot
                // fields, so no part of the supplier chain or lot data can change.
                this.view.disable("billtypeid", true);
                this.view.disable("saleorgid", true);
                this.view.disable("supplychannelid", true);
                for (int i = 0; i < rowObjCollection.size(); i++) {
                    this.view.disable("producedate", true, i);
                    this.view.disable("expirydate", true, i);
                    this.view.disable("lotnumberid", true, i);
                    this.view.disable("lotnumber", true, i);
                }
                break;
            default:
                break;
        }
    }


    /**
     * @param event
     * @description 工具面板相应事件
     */
    @Override
    protected void onToolbarClick(ToolbarClickEvent event) {
        // Guards the add-serial-entry button. It needs a selected goodsList row with a
        // non-negative index and an item whose enableserial flag is true. Each failed check shows
        // its own message and prevents the action.
        super.onToolbarClick(event);
        String eventId = event.getId();
        switch (eventId) {
            // 添加序列号子分录
            case "addserialentry":
                SelectedRow selectRowsSubmit = event.getCurrentRow("goodsList");
                if (selectRowsSubmit == null) {
                    view.showMessage(ResManager.loadKDString("请先选定一行分录", "StockAddEditPlugin_14", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                int rowId = selectRowsSubmit.getRow();
                // A selection object can still carry a negative row index, so that case is
                // rejected separately from a missing selection.
                if (rowId < 0) {
                    view.showMessage(ResManager.loadKDString("请先选定一行分录", "StockAddEditPlugin_14", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }
                DynamicObject itemObj = (DynamicObject) getBillData().getEntryRowData("goodslist", rowId, "itemid");
                if (itemObj == null) {
                    view.showMessage(ResManager.loadKDString("请先选定分录行中的商品", "StockAddEditPlugin_15", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                // The flag is read from the row's item reference. A false value blocks adding
                // serial sub-entries.
                if (!itemObj.getBoolean("enableserial")) {
                    view.showMessage(ResManager.loadKDString("商品未启用序列号，不允许添加", "StockAddEditPlugin_16", "occ-ocbmall-formplugin", new Object[0]));
                    event.setPreventDefault(true);
                    return;
                }

                // When every check passes, nothing more is done here, and the add action proceeds.
                break;
            default:
                break;
        }


    }


    /**
     * Locks the location of each row whose warehouse has location management off, the same loop
     * onDataLoad runs for saved bills. Every row is expected to carry a warehouse.
     */
    private void lockStockStatusAfterUndo() {
        //仓库未启用货位时禁用对应的货位
        DynamicObjectCollection goodslist = getBillData().getEntryRowData("goodslist");
        if (goodslist != null && goodslist.size() > 0) {
            for (int i = 0; i < goodslist.size(); i++) {
                DynamicObject warehouse = (DynamicObject) getBillData().getEntryRowData("goodslist", i, "warehouseid");
                if (!whetherEnableLocationByWarehouseId(warehouse.getLong("id"))) {
                    this.view.disable("locationid", true, i);
                }
            }
        }
    }


    /**
     * @description 设置货主和保管者
     * @params [rowIndex]
     * @return void
     */
    private void setOwnerAndKeeper(int rowIndex) {
        // Copies the header in-channel into each row's owner and keeper and locks all four fields.
        // A row is left untouched when no in-channel is set.
        DynamicObject InChannel = getBillData().getDynamicObject("inchannelid");
        if (null != InChannel) {
            IDataEntityType type = InChannel.getDataEntityType();
            // The owner and keeper type is the entity type name of the in-channel reference, so it
            // always names the same kind of record as the owner id.
            getBillData().updateEntryValue("ownertype", rowIndex, type.getName());
            this.view.disable("ownertype", true, rowIndex);
            // The whole in-channel object is written, unlike setOwnerId, which writes only the id.
            getBillData().updateEntryValue("ownerid", rowIndex, InChannel);
            this.view.disable("ownerid", true, rowIndex);
            getBillData().updateEntryValue("keepertype", rowIndex, type.getName());
            this.view.disable("keepertype", true, rowIndex);
            getBillData().updateEntryValue("keeperid", rowIndex, InChannel);
            this.view.disable("keeperid", true, rowIndex);
        }
    }
}
